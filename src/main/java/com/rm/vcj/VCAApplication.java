/*
 * Holds process-wide references to the BLE peripheral, the Go123Interface, the JavaScript bridge
 * and the web app callback target, so separate screens reach the same objects through the
 * Application instance. Each getter returns null until its setter runs; WebappViewer sets and
 * later clears the bridge and callback.
 */
package com.rm.vcj;

import android.app.Application;

public class VCAApplication extends Application {
	private BLEIQPeripheral iqBle;
	
	private Go123Interface go123Interface;

	private JavaScriptInterface jsI;

	private VCABLEInterface webappInterface;

	public BLEIQPeripheral getIQBleCentral() {
		return iqBle;
	}

	public void setIQBleCentral(BLEIQPeripheral iqBle) {
		this.iqBle = iqBle;
	}

	public Go123Interface getGo123Interface() {
		return go123Interface;
	}

	public void setGo123Interface(Go123Interface go123Interface) {
		this.go123Interface = go123Interface;
	}

	public VCABLEInterface getWebappInterface() {
		return webappInterface;
	}

	public void setWebappInterface(VCABLEInterface webappInterface) {
		this.webappInterface = webappInterface;
	}

	public JavaScriptInterface getJsI() {
		return jsI;
	}

	public void setJsI(JavaScriptInterface jsI) {
		this.jsI = jsI;
	}
}

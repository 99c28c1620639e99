package com.rm.vcj.demo

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.rm.vcj.JavaScriptInterface
import com.rm.vcj.VCAApplication
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import standin.StandInRobot
import java.time.Duration
import java.util.Collections

/**
 * Plays the web page's part for the start and the tests under Robolectric: it launches
 * MainActivity as the app does, takes the JavaScript interface that WebappViewer registered on its
 * WebView as `AndroidNativeInterface`, and reads every script the native side evaluates (each one
 * is recorded by [RecordingWebView]; a script with a callback is answered as a page that has run
 * it). The phone's radio and permissions are Robolectric's shadows, set by the constructor.
 */
class Page(bleHardware: Boolean = true, bluetoothOn: Boolean = true, location: Boolean = true) {
    val app = RuntimeEnvironment.getApplication() as VCAApplication
    val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var webView: WebView
    lateinit var bridge: JavaScriptInterface

    init {
        scripts.clear()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bleHardware)
        shadowOf(adapter).setEnabled(bluetoothOn)
        if (location) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** Launches MainActivity (create, start, resume) and finds the page's WebView and bridge. */
    fun open(): Page {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        webView = activity.supportFragmentManager.fragments.first().view as WebView
        current = webView
        bridge = shadowOf(webView).getJavascriptInterface("AndroidNativeInterface") as JavaScriptInterface
        idle(0)
        return this
    }

    /** Scans, finds the robot named [name] and connects to it through the bridge; returns its id. */
    fun connect(name: String): Int {
        bridge.BLEStartScanning("scan-$name")
        val id = idOf(waitFor("webapp.BLE.onBLEDeviceDiscovered(\"$name\"")!!)
        bridge.BLEConnectToDevice("connect-$name", id)
        waitFor("webapp.BLE.onBLEDeviceConnected(\"$name\"")
        idle(300)
        return id
    }

    /** Places a stand-in robot of [product] nearby, opens the page and connects to the robot. */
    fun openConnected(product: Int = StandInRobot.GO): StandInRobot {
        val robot = StandInRobot(adapter, "00:11:22:33:44:01", "Robot01", product)
        open().connect("Robot01")
        return robot
    }

    /** Runs the main looper for about [ms] of both the looper's clock and real time. */
    fun idle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        do {
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
        looper.idle()
    }

    /** Waits until a recorded script starts with [prefix] and returns it (null after [timeoutMs]). */
    fun waitFor(prefix: String, timeoutMs: Long = 5000, from: Int = 0): String? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            synchronized(scripts) { scripts.drop(from).firstOrNull { it.startsWith(prefix) } }?.let { return it }
            if (System.currentTimeMillis() > end) return null
            idle(20)
        }
    }

    /** What the page's promise [id] was resolved with: "data, error" as the script gives them. */
    fun promise(id: String, timeoutMs: Long = 5000): String? =
        waitFor("webapp.nativeInterface.resolveNativePromise('$id', ", timeoutMs)
            ?.removePrefix("webapp.nativeInterface.resolveNativePromise('$id', ")?.removeSuffix(");")

    /** The scripts recorded since index [from] that start with [prefix]. */
    fun events(prefix: String, from: Int = 0): List<String> =
        synchronized(scripts) { scripts.drop(from).filter { it.startsWith(prefix) } }

    companion object {
        /** Every script the native side evaluated on the current page's WebView, in order. */
        val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /** The WebView of the page opened last; scripts for others (earlier runs) are not kept. */
        var current: WebView? = null

        /** The robot id an onBLEDeviceDiscovered script carries. */
        fun idOf(discovered: String) = discovered.split(", ")[1].toLong().toInt()
    }
}

/** The WebView shadow, recording each evaluated script instead of keeping only the last one. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        if (realView !== Page.current) return
        Page.scripts.add(script)
        if (callback != null) android.os.Handler(Looper.getMainLooper()).post { callback.onReceiveValue("null") }
    }
}

/*
 * Hosts the bundled web app in a WebView fragment and forwards Bluetooth scan events into it as
 * JavaScript calls. onCreateView builds the view, exposes a native bridge as
 * AndroidNativeInterface and registers this fragment and a JavaScriptInterface in VCAApplication
 * so BLE code can reach them. Each device callback escapes its strings, builds a script and posts
 * it to the view. Teardown needs two steps in order: onDestroyView records the application, and
 * only after that does destoryWebview release the WebView and clear the shared references.
 */
package com.rm.vcj;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class WebappViewer extends Fragment implements VCABLEInterface {
    private static final String TAG = WebappViewer.class.getSimpleName();

    /**
     * Null once destoryWebview has released it; posted scripts check this before running.
     */
    protected WebView mWebView = null;

    /**
     * Set only in onDestroyView; destoryWebview does nothing while it is null.
     */
    private VCAApplication app = null;
    FragmentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mWebView = new WebView(inflater.getContext());

        WebView.setWebContentsDebuggingEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient());

        // Enable JavaScript
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        // Expose the interface in JavaScript
        mWebView.addJavascriptInterface(new JavaScriptInterface(mWebView, this.getActivity()), "AndroidNativeInterface");

        // Load the web app from the assets/ directory
        mWebView.loadUrl("file:///android_asset/webapp/index.html");

        JavaScriptInterface jsi = new JavaScriptInterface(mWebView, activity);

        ((VCAApplication) this.getActivity().getApplication()).setJsI(jsi);
        ((VCAApplication) this.getActivity().getApplication()).setWebappInterface(this);

        return mWebView;
	}

    @Override
    public void onDestroyView() {
        Log.d("WebappViewer", "onDestroyView");
        // Captured here so destoryWebview, called later, can clear the application's references
        // after the view is gone.
        app = (VCAApplication) this.getActivity().getApplication();
        super.onDestroyView();
    }

    @Override
    public void destoryWebview() {
        Log.d(TAG, "destoryWebview");
        if (mWebView != null  && app != null) {
            // Blanking the page and pausing before destroy stops running scripts; pauseTimers
            // applies to every WebView in the process.
            try {
                mWebView.loadUrl("about:blank");
                mWebView.onPause();
                mWebView.removeAllViews();
                mWebView.destroyDrawingCache();
                mWebView.pauseTimers();
                mWebView.destroy();
                mWebView = null;
            } catch ( Exception e ) {
                // A failure is only logged; the application references below are still cleared,
                // though mWebView may stay set.
                e.printStackTrace();
            }
        }
        if (app != null) {
            app.setJsI(null);
            app.setWebappInterface(null);
            app=null;
        }
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal
     */
    private static String jsEscape(String value) {
        // Callers wrap the result in quotes, so null reaches JavaScript as the string 'null', not
        // a null value.
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first so those added by later replacements are not doubled
        // again; for example it's becomes it\'s and a\b becomes a\\b. U+2028 and U+2029 are
        // escaped because older JavaScript engines treat them as line breaks inside string
        // literals.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @Override
    public void deviceAdded(final String deviceAddress, final String scannedString, final int rssi) {
        Log.d("WebappViewer", "deviceAdded");
        // The rssi is inserted as a bare number, so -60 yields
        // webapp.BLEInterface.deviceAdded('addr', 'name', -60);.
        final String script = "webapp.BLEInterface.deviceAdded('" + jsEscape(deviceAddress) + "', '" + jsEscape(scannedString) + "', "+rssi+");";
        // evaluateJavascript must run on the UI thread, so the script is posted to the view
        // instead of run on the calling thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                Log.d("WebappViewer", script);
                // The view may have been released after this was posted.
                if (mWebView != null) mWebView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public void deviceRemoved(final String deviceAddress, final String scannedString) {
        Log.d("WebappViewer", "deviceRemoved");
        final String script = "webapp.BLEInterface.deviceRemoved('" + jsEscape(deviceAddress) + "', '" + jsEscape(scannedString) + "');";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                Log.d("WebappViewer", script);
                if (mWebView != null) mWebView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public void deviceUpdated(final String deviceAddress, final String scannedString, final int rssi) {
        Log.d("WebappViewer", "deviceUpdated");
        final String script = "webapp.BLEInterface.deviceUpdated('" + jsEscape(deviceAddress) + "', '" + jsEscape(scannedString) + "', "+rssi+");";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                Log.d("WebappViewer", script);
                if (mWebView != null) mWebView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public void bleNotSupported() {
        Log.d("WebappViewer", "deviceUpdated");
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                final String script = "webapp.BLEInterface.bleNotSupported();";
                Log.d("WebappViewer", script);
                if (mWebView != null) mWebView.evaluateJavascript(script, null);
            }
        });
    }
}

/*
 * Exposes native methods to a web page running in a WebView and reports their results through the
 * page's JavaScript promises. Each @JavascriptInterface method receives a promiseID from the page,
 * does its work (mostly through the Go123Interface held by the application) and settles that
 * promise by posting a call to webapp.nativeInterface.resolveNativePromise with either a JS
 * literal or an error string. Events travel the other way through runEventCommsScript and
 * runGO123EventScript, which evaluate scripts under webapp.nativeInterface or webapp.BLE. All
 * script evaluation and window changes are posted to the WebView or main thread, and the BLE and
 * sleep methods need a non-null activity.
 */
package com.rm.vcj

import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.snatik.storage.Storage
import com.ixtenex.vex123_ble.vexDeviceInfo
import com.ixtenex.vex123_ble.vexProductTypes

import java.io.IOException
import java.util.Arrays

/**
 * activity may be null at construction, but go123Interface and setWakeLock dereference it with !!,
 * so it must be set before any BLE or sleep method is called.
 */
class JavaScriptInterface(protected var mWebView: WebView, protected var activity: FragmentActivity?) {
    companion object {
        private val TAG = JavaScriptInterface::class.java.simpleName
        const val REQUEST_STORAGE_PERMISSION = 201
    }
    @JavascriptInterface
    fun displayAlert(promiseID: String, title: String, msg: String) {
        Log.v("JSInterface", "($promiseID, $title, $msg)")
        // Bridge calls arrive on another thread, so the dialog is built and shown on the WebView's.
        this.mWebView.post {
            // Theme_Material_Dialog_Alert exists only from API 21, so older devices fall back to
            // the builder's default theme.
            val ad = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlertDialog.Builder(this.mWebView.context, android.R.style.Theme_Material_Dialog_Alert)
            } else {
                AlertDialog.Builder(this.mWebView.context)
            }
            // The promise is settled only from the OK button's click handler, so the page's await
            // lasts as long as the dialog stays open.
            ad.setTitle(title).setMessage(msg)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    resolveJSPromiseSuccess(promiseID, "null")
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }
    }

    @JavascriptInterface
    fun printNativeConsole(promiseID: String, msg: String?) {
        // A null msg is logged as an empty line, and the promise resolves with null right after
        // logging.
        Log.i(TAG, msg ?: "")
        this.resolveJSPromiseSuccess(promiseID, "null")
    }

    /**
     * Maps the Boolean to the bare JS literals true or false so it is spliced in as a boolean, not
     * a string.
     */
    fun resolveJSPromiseSuccess(promiseID: String, result: Boolean) {
        this.resolveJSPromiseSuccess(promiseID, if (result) "true" else "false")
    }


    /**
     * data is inserted unquoted as a JS expression, so callers pass ready-made source such as
     * "null", "true", "'1.0.2'" or an object literal; for promiseID p7 and data "'1.0'" the script
     * is webapp.nativeInterface.resolveNativePromise('p7', '1.0', null);
     */
    fun resolveJSPromiseSuccess(promiseID: String, data: String) {
        val js = "webapp.nativeInterface.resolveNativePromise('$promiseID', $data, null);"
        // evaluate on the WebView's thread
        this.mWebView.post {
            this.mWebView.evaluateJavascript(js, null)
        }
    }

    /**
     * The result slot is null and error is wrapped in single quotes, so the page receives it as a
     * string in the third argument.
     */
    fun resolveJSPromiseError(promiseID: String, error: String) {
        val js = "webapp.nativeInterface.resolveNativePromise('$promiseID', null, '$error');"
        // evaluate on the WebView's thread
        this.mWebView.post {
            this.mWebView.evaluateJavascript(js, null)
        }
    }

    /**
     * callback runs from evaluateJavascript's result callback, so it fires only after the page has
     * finished running the script.
     */
    private fun runEventCommsScript(script: String, callback: Runnable? = null) {
        val js = "webapp.nativeInterface.$script"
        Log.d(TAG, "about to execute '$js'")
        this.mWebView.post {
            this.mWebView.evaluateJavascript(js) {
                callback?.run()
            }
        }
    }

    /**
     * Passing the callback lets the caller hold off further suspension work until the page has
     * handled onAppSuspended().
     */
    fun onAppSuspended(callback: Runnable?) {
        this.runEventCommsScript("onAppSuspended()", callback)
    }

    fun onAppBecomeActive() {
        this.runEventCommsScript("onAppBecomeActive()")
    }

    // Shared BLE interface held by the application
    private val go123Interface: Go123Interface
        get() {
            // Looked up on every access; the cast throws if the application is not a
            // VCAApplication.
            return (activity!!.application as VCAApplication).go123Interface
        }

    /**
     * script is appended verbatim after webapp.BLE., so it must be a complete call expression;
     * unlike runEventCommsScript there is no completion callback.
     */
    fun runGO123EventScript(script: String) {
        val js = "webapp.BLE.$script"
        this.mWebView.post {
            this.mWebView.evaluateJavascript(js, null)
        }
    }

    /**
     * Checks run in order: no BLE support gives an error, a started scan gives true, and only a
     * failed start is diagnosed. locationPermissions is nullable and only an explicit false counts
     * as a denial, so null with BLE enabled falls through to resolving false.
     */
    @JavascriptInterface
    fun BLEStartScanning(promiseID: String) {
        Log.i(TAG, "BLEStartScanning")
        if (!go123Interface.checkBLESupported()) {
            Log.w(TAG, "BLE not supported")
            resolveJSPromiseError(promiseID, "BLE Not Supported")
        } else if (go123Interface.startScanning()) {
            this.resolveJSPromiseSuccess(promiseID, true)
        } else {
            val bleEnabled = go123Interface.checkBLEEnabled()
            val locationPermissions = go123Interface.checkLocationPermissions()
            if (!bleEnabled && locationPermissions != null && !locationPermissions) {
                Log.w(TAG, "BLE not enabled and have no location permissions")
                this.resolveJSPromiseError(
                    promiseID,
                    "BLE Not Enabled and Location Permissions Not Granted"
                )
            } else if (!bleEnabled) {
                Log.w(TAG, "BLE not enabled")
                this.resolveJSPromiseError(promiseID, "BLE Not Enabled")
            } else if (locationPermissions != null && !locationPermissions) {
                Log.w(TAG, "No location permissions")
                this.resolveJSPromiseError(promiseID, "Location Permissions Not Granted")
            } else {
                this.resolveJSPromiseSuccess(promiseID, false)
            }
        }
    }

    @JavascriptInterface
    fun BLEStopScanning(promiseID: String) {
        Log.i(TAG, "BLEStopScanning")
        go123Interface.stopScanning()

        // Resolves null whatever stopScanning did.
        this.resolveJSPromiseSuccess(promiseID, "null")
    }

    @JavascriptInterface
    fun BLEConnectToDevice(promiseID: String, targetID: Int) {
        Log.i(TAG, "BLEConnectToDevice: $targetID")
        // toUInt reinterprets the bits, so a negative targetID such as -1 becomes 4294967295; the
        // promise resolves once connectToDevice returns and carries no connection result.
        go123Interface.connectToDevice(targetID.toUInt(), false)
        this.resolveJSPromiseSuccess(promiseID, "null")
    }

    @JavascriptInterface
    fun BLEDisconnectFromDevice(promiseID: String) {
        Log.i(TAG, "BLEDisconnectFromDevice")
        go123Interface.disconnectFromDevice()
        this.resolveJSPromiseSuccess(promiseID, "null")
    }

    @JavascriptInterface
    fun sendGoCommand(promiseID: String, command: String) {
        Log.i(TAG, "Send GO Command: $command")
        // The promise settles from sendCommand's callback, so its true or false reflects the
        // send's outcome rather than the call returning.
        go123Interface.sendCommand(command) { success -> resolveJSPromiseSuccess(
                promiseID,
                if (success) "true" else "false"
            )
        }
    }

    @JavascriptInterface
    fun send123Command(promiseID: String, command: String) {
        Log.i(TAG, "Send 123 Command: $command")
        go123Interface.sendCommand(command) { success -> resolveJSPromiseSuccess(
                promiseID,
                if (success) "true" else "false"
            )
        }
    }

    @JavascriptInterface
    fun sendGoConfig(
        promiseID: String,
        portNum: Int,
        deviceType: Int,
        motorFlag: Int,
        limitPct: Int,
        limitMax: Int
    ) {
        Log.i(
            TAG,
            "Send GO Config: Port Num: $portNum - DeviceType: $deviceType - Motor Flag: $motorFlag"
        )
        // toUByte keeps the low 8 bits (300 becomes 44) and toUShort the low 16 bits (70000
        // becomes 4464), so values from JS are expected to fit those ranges.
        go123Interface.sendRobotConfig(
            portNum.toUByte(),
            deviceType.toUByte(),
            motorFlag.toUByte(),
            limitPct.toUByte(),
            limitMax.toUShort()
        ) { success -> resolveJSPromiseSuccess(
                promiseID,
                if (success) "true" else "false"
            )
        }
    }

    @JavascriptInterface
    fun sendConfigPreset(promiseID: String, configPreset: Int) {
        Log.i(TAG, "SendConfigPreset: $configPreset")
        go123Interface.sendPresetConfig(configPreset.toUByte()) { success ->
            resolveJSPromiseSuccess(
                promiseID, if (success) "true" else "false"
            )
        }
    }

    @JavascriptInterface
    fun sendGoSensorMode(promiseID: String, mode: Int) {
        Log.i(TAG, "sendGoSensorMode: $mode")
        // sendSensorMode returns its Boolean synchronously, which goes through the Boolean
        // overload.
        this.resolveJSPromiseSuccess(promiseID, go123Interface.sendSensorMode(mode.toUByte()))
    }

    @JavascriptInterface
    @Throws(IOException::class)
    fun BLEGetCurrentFirmware(promiseID: String) {
        Log.i(TAG, "BLEGetCurrentFirmware")
        // Single quotes turn the returned version into a JS string literal.
        this.resolveJSPromiseSuccess(promiseID, "'" + go123Interface.getCurrentFirmwareVersion() + "'")
    }

    @JavascriptInterface
    fun BLEGetBrainFirmware(promiseID: String) {
        Log.i(TAG, "BLEGetBrainFirmware")
        this.resolveJSPromiseSuccess(promiseID, "'" + go123Interface.getBrainFirmwareVersion() + "'")
    }

    @JavascriptInterface
    @Throws(IOException::class)
    fun BLEGetCurrentFirmwareFor(promiseID: String, productId: Int) {
        Log.i(TAG, "BLEGetCurrentFirmwareFor")
        // productId is narrowed to a UByte and wrapped in vexProductTypes to pick which product's
        // firmware version is returned.
        this.resolveJSPromiseSuccess(
            promiseID,
            "'" + go123Interface.getCurrentFirmwareVersion(vexProductTypes(productId.toUByte())) + "'"
        )
    }

    @JavascriptInterface
    @Throws(IOException::class)
    fun BLEGetCurrentBootloader(promiseID: String) {
        Log.i(TAG, "BLEGetCurrentBootloader")
        this.resolveJSPromiseSuccess(promiseID, "'" + go123Interface.getCurrentBootloaderVersion() + "'")
    }

    @JavascriptInterface
    @Throws(IOException::class)
    fun BLEGetCurrentBootloaderFor(promiseID: String, productId: Int) {
        Log.i(TAG, "BLEGetCurrentBootloaderFor")
        this.resolveJSPromiseSuccess(
            promiseID, "'" + go123Interface.getCurrentBootloaderVersion(
                vexProductTypes(
                    productId.toUByte()
                )
            ) + "'"
        )
    }

    @JavascriptInterface
    fun BLEStartFirmwareUpdate(promiseID: String) {
        Log.i(TAG, "BLEStartFirmwareUpdate")
        // result.type is turned into decimal digits, so the page receives a plain JS number once
        // the update reports its outcome.
        go123Interface.updateDeviceFirmware { result -> resolveJSPromiseSuccess(promiseID, result.type.toUInt().toString()) }
    }

    @JavascriptInterface
    fun BLEStartBootloaderUpdate(promiseID: String) {
        Log.i(TAG, "BLEStartBootloaderUpdate")
        go123Interface.updateDeviceBootloader { result -> resolveJSPromiseSuccess(promiseID, result.type.toUInt().toString()) }
    }

    @JavascriptInterface
    fun BLERenameDevice(promiseID: String, name: String) {
        Log.i(TAG, "BLERenameDevice")
        go123Interface.renameDevice(name) { success -> resolveJSPromiseSuccess(
                promiseID,
                if (success) "true" else "false"
            )
        }
    }

    @JavascriptInterface
    fun BLELocateDevice(promiseID: String, duration: Int) {
        Log.i(TAG, "BLELocateDevice")
        // duration goes through toUInt, so negative values wrap to large unsigned ones.
        go123Interface.locateDevice(duration.toUInt()) { success -> resolveJSPromiseSuccess(
                promiseID,
                if (success) "true" else "false"
            )
        }
    }

    @JavascriptInterface
    fun BLEStopScriptEngine(promiseID: String) {
        Log.i(TAG, "BLEStopScriptEngine")
        go123Interface.stopScriptEngine()
        this.resolveJSPromiseSuccess(promiseID, "null")
    }

    @JavascriptInterface
    fun BLESendRemoteCommands(promiseID: String, commands: Array<String>) {
        Log.i(TAG, "BLESendRemoteCommands: " + Arrays.toString(commands))
        // sendMultipleCommands answers synchronously, so the promise settles before this method
        // returns.
        this.resolveJSPromiseSuccess(promiseID, if (go123Interface.sendMultipleCommands(commands)) "true" else "false")
    }

    @JavascriptInterface
    fun BLESetFirmwareChannel(promiseID: String, channel: Int) {
        Log.i(TAG, "BLESetFirmwareChannel: $channel")
        this.resolveJSPromiseSuccess(promiseID, if (go123Interface.setFirmwareChannel(channel.toUByte())) "true" else "false")
    }

    @JavascriptInterface
    fun BLEGetBrainBootloader(promiseID: String) {
        Log.i(TAG, "BLEGetBrainBootloader")

        // An empty bootloader string is reported to the page as null; anything else is quoted.
        go123Interface.getBrainBootloaderVersion { blVersion -> resolveJSPromiseSuccess(
                promiseID,
                if (blVersion.isEmpty()) "null" else "'$blVersion'"
            )
        }
    }

    @JavascriptInterface
    fun BLEClearPortEvents(promiseID: String, port: Int) {
        Log.i(TAG, "BLEClearPortEvents: $port")

        go123Interface.clearPortEvents(port.toUByte()) { success -> resolveJSPromiseSuccess(promiseID, if (success) "true" else "false") }
    }

    @JavascriptInterface
    fun BLEUpdateCoderTimeout(promiseID: String, timeout: Int) {
        Log.i(TAG, "BLEUpdateCoderTimeout: $timeout")

        // timeout goes through toUInt before reaching changeCoderTimeout.
        go123Interface.changeCoderTimeout(timeout.toUInt()) { success -> resolveJSPromiseSuccess(promiseID, if (success) "true" else "false") }
    }

    @JavascriptInterface
    fun BLEUpdate123UserSettings(promiseID: String, volume: Int, timeout: Int) {
        Log.i(TAG, "BLEUpdate123UserSettings: $volume")
        // volume is narrowed to a UByte (low 8 bits) and timeout to a UInt; only volume is logged.
        go123Interface.change123UserSettings(volume.toUByte(), timeout.toUInt()) { success -> resolveJSPromiseSuccess(promiseID, if (success) "true" else "false") }
    }

    @JavascriptInterface
    fun BLEGet123UserSettings(promiseID: String) {
        Log.i(TAG, "BLEGet123UserSettings")

        // Builds a JS object literal with unquoted keys, e.g. IdleTimeout 300 and SoundVolume 2
        // give {timeout: 300, volume: 2}; missing settings give null.
        go123Interface.get123UserSettings { settings ->
            if (settings != null) {
                val timeoutInSeconds: UInt = settings.IdleTimeout
                val volume: UByte = settings.SoundVolume
                this.resolveJSPromiseSuccess(
                    promiseID,
                    "{timeout: " + timeoutInSeconds.toString() + ", volume: " + volume.toString() + "}"
                )
            } else {
                this.resolveJSPromiseSuccess(promiseID, "null")
            }
        }
    }

    @JavascriptInterface
    fun BLEGetCoderUserSettings(promiseID: String) {
        Log.i(TAG, "BLEGetCoderUserSettings")
        go123Interface.getCoderUserSettings { settings ->
            if (settings != null) {
                val timeoutInSeconds: UInt = settings.IdleTimeout
                // Same shape as BLEGet123UserSettings but with only the timeout key.
                this.resolveJSPromiseSuccess(promiseID, "{timeout: " + timeoutInSeconds + "}")
            } else {
                this.resolveJSPromiseSuccess(promiseID, "null")
            }
        }
    }

    @JavascriptInterface
    fun BLEGetDeviceName(promiseID: String) {
        Log.i(TAG, "BLEGetDeviceName")
        // getBrainInfo is called synchronously; with no brain info the page receives null.
        val brainInfo: vexDeviceInfo? = go123Interface.getBrainInfo()

        if (brainInfo != null) {
            // escape the name so it stays inside the JS string literal
            val name = brainInfo.Name?.replace("\\", "\\\\")?.replace("'", "\\'")
            // Backslashes are doubled before quotes are escaped; in the other order the backslash
            // added for O'Neil would itself be doubled into O\\'Neil and end the literal early. If
            // Name is null, the safe calls leave name null and the concatenation yields the JS
            // string 'null'.
            this.resolveJSPromiseSuccess(promiseID, "'" + name + "'")
        } else {
            this.resolveJSPromiseSuccess(promiseID, "null")
        }
    }

    // ---------------------------------------------------------------------------------------------
    // storage

    var storageRoot: String? = null
    var appStorage: Storage? = null

    // ---------------------------------------------------------------------------------------------
    @JavascriptInterface
    fun DisableSleep(promiseID: String) {
        Log.i(TAG, "DisableSleep")
        // Sleep is disabled by keeping the screen on; EnableSleep clears the same window flag.
        setWakeLock(true)
        this.resolveJSPromiseSuccess(promiseID, "null")
    }

    @JavascriptInterface
    fun EnableSleep(promiseID: String) {
        Log.i(TAG, "EnableSleep")
        setWakeLock(false)
        this.resolveJSPromiseSuccess(promiseID, "null")
    }

    /**
     * Window flags must be changed on the UI thread, so the change is posted to the activity's
     * main looper; the callers resolve their promise right after posting, which can be before the
     * flag has changed.
     */
    private fun setWakeLock(enable: Boolean) {
        val mainThread = activity!!.mainLooper
        val handler = Handler(mainThread)
        handler.post { if (enable) activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            else
                activity!!.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                )
        }
    }
}

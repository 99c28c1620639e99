/*
 * Runs a wrapped command so that any exception it throws is logged and swallowed instead of
 * escaping the running thread.
 */
package com.ixtenex.vex123_ble

import android.util.Log

private class NextCommandRunnable (private val bluetoothCommand: Runnable) : Runnable {

    override fun run() {
        try {
            bluetoothCommand.run()
        } catch (ex: Exception) {
            Log.e(TAG, "ERROR: Command exception for device ")
        }
    }

    companion object {
        private val TAG = VEXBLEDeviceManager::class.java.simpleName
    }
}

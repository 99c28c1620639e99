/*
 * Asks the BLE manager for the 123 user settings, then checks on the main thread after 3000 ms
 * whether the on123UserSettings callback is still set.
 */
package com.rm.vcj

import android.os.Handler
import android.os.Looper
import android.util.Log

internal class Change123UserSettingsTask(private val gi: Go123Interface, private val onCompletion: (Boolean) -> Unit) : Runnable {
    override fun run() {
        gi.bleManager.Get123UserSettings()
        Handler(Looper.getMainLooper()).postDelayed({
            // A callback still set here means nothing cleared it within the wait. The task then
            // clears it, resets the volume target flag and reports false.
            if (gi.on123UserSettings != null) {
                gi.on123UserSettings = null

                gi.updateVolumeConnectionTarget = false
                onCompletion.invoke(false)
                Log.i(Go123Interface.TAG, "set user settings timeout elapsed")
            }
        }, 3000)
    }

}

/*
 * Asks the BLE manager for the coder user settings, then checks on the main thread after 3000 ms
 * whether onCoderUserSettings is still set.
 */
package com.rm.vcj

import android.os.Handler
import android.os.Looper
import android.util.Log

internal class CoderTimeoutTask(private val gi: Go123Interface, private val onCompletion: (Boolean) -> Unit) : Runnable {
    override fun run() {
        gi.bleManager.GetCoderUserSettings()
        Handler(Looper.getMainLooper()).postDelayed({
            // Still non-null means nothing cleared the callback in time. The task then clears it,
            // drops the timeout target flag and reports false.
            if (gi.onCoderUserSettings != null) {
                gi.onCoderUserSettings = null

                gi.updateTimeoutConnectionTarget = false
                onCompletion.invoke(false)
                Log.i(Go123Interface.TAG, "set coder timeout elapsed")
            }
        }, 3000)
    }

}

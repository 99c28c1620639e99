/*
 * Reads the text at catalogURL into firmwareURI on whichever thread runs it. It holds
 * getFileNameWait true meanwhile, so callers sharing these Ref holders can poll for completion.
 */
package com.ixtenex.vex123_ble

import android.util.Log
import java.net.URL
import kotlin.jvm.internal.Ref

private class FirmwareFileNameRunnable(
    private val getFileNameWait: Ref.BooleanRef,
    private val firmwareURI: Ref.ObjectRef<String>,
    private val catalogURL: Ref.ObjectRef<String>
) : Runnable {

    override fun run() {
        getFileNameWait.element = true
        // Any exception gives an empty string instead of propagating.
        firmwareURI.element = try {
            URL(catalogURL.element).readText()
        } catch (e: Exception) {
            //Failed to read the firmware catalog.
            ""
        }
        Log.d(TAG, "getFirmwareFileName catalogTxt: ${firmwareURI.element}")
        getFileNameWait.element = false

    }

    private companion object {
        private val TAG = VEXBLEDeviceManager::class.java.simpleName
    }
}

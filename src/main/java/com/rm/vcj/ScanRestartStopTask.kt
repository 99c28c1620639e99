/*
 * Restarts BLE scanning in two steps: it stops the scan and empties the discovered devices, then a
 * one-shot Timer starts the scan again. Until that second step runs, the owner keeps the pending
 * task in scanRestartTimer.
 */
package com.rm.vcj

import android.util.Log

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class ScanRestartStopTask(private val owner: Go123Interface, private val delay: Double) : TimerTask() {
    override fun run() {
        Log.d(Go123Interface.TAG, "restart scanning - stop")
        owner.bleManager.Stop()
        owner.discoveredDevices = ArrayList()

        val timer = Timer()
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                Log.d(Go123Interface.TAG, "restart scanning - start")
                owner.bleManager.Start("")
                // Clearing the field marks the restart as done. Cancelling ends this Timer's
                // thread.
                owner.scanRestartTimer = null
                timer.cancel()
            }
        }
        // The wait in milliseconds is delay * 500, so a delay of 2.0 gives 1000 ms.
        timer.schedule(task, (delay * 500).toLong())
        owner.scanRestartTimer = task
    }

}

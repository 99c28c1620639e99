package com.rm.vcj.demo

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInRobot
import kotlin.system.exitProcess

/**
 * The README's start: runs MainActivity under Robolectric, the app's host here, plays the page
 * with stand-in robots nearby and prints what the app did.
 */
fun main() {
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    private fun say(text: String) = println(text)

    @Test
    fun run() {
        val page = Page()
        StandInRobot(page.adapter, "00:11:22:33:44:01", "GoBot01", StandInRobot.GO, id = byteArrayOf(0x11, 0x22, 0x33, 0x44))
        StandInRobot(page.adapter, "00:11:22:33:44:02", "Bot123A", StandInRobot.P123, id = byteArrayOf(0x01, 0x02, 0x03, 0x04))
        page.open()
        val app = page.app
        say("Page loaded: " + shadowOf(page.webView).lastLoadedUrl)
        say("Bridge registered as AndroidNativeInterface: " + page.bridge.javaClass.name)
        say("Application holds Go123Interface: " + (app.go123Interface != null) + ", JavaScriptInterface: " + (app.jsI != null))

        page.bridge.BLEStartScanning("scan")
        say("BLEStartScanning -> " + page.promise("scan"))
        // Each waitFor searches from the start of the list, so waiting for both discoveries works
        // whichever robot is found first.
        page.waitFor("webapp.BLE.onBLEDeviceDiscovered(\"Bot123A")
        val found = page.waitFor("webapp.BLE.onBLEDeviceDiscovered(\"GoBot01")!!
        // idOf takes the second comma-separated argument of the discovery script as the robot id,
        // so GoBot01 is connected by the number the page was given.
        val id = Page.idOf(found)
        page.bridge.BLEConnectToDevice("connect", id)
        say("BLEConnectToDevice($id) -> " + page.promise("connect"))
        page.waitFor("webapp.BLE.onBLEDeviceConnected(")
        page.idle(300)
        page.bridge.sendGoCommand("drive", "DRIVE_FOR 200 50")
        say("sendGoCommand(DRIVE_FOR 200 50) -> " + page.promise("drive"))
        page.bridge.BLEDisconnectFromDevice("disconnect")
        say("BLEDisconnectFromDevice -> " + page.promise("disconnect"))
        page.waitFor("webapp.BLE.onBLEDeviceDisconnected(")

        say("Scripts the page received:")
        Page.scripts.forEach { say("  $it") }
    }
}

/*
 * Checks scanning and connecting through the bridge against StandInRobots on the Bluetooth
 * shadows. Robots are created before the page opens, so their advertisements reach the first scan.
 * Each advertisement becomes an onBLEDeviceDiscovered script, whose id the tests take back to
 * connect. The tests also cover refusals when the phone lacks BLE hardware, Bluetooth or location
 * permission, an id no robot has, and loss reports on stopping and on pruning.
 */
package com.rm.vcj

import com.rm.vcj.demo.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInRobot

@RunWith(RobolectricTestRunner::class)
class ScanConnectTest {
    /**
     * Prefix of the script the page receives for each advertisement heard.
     */
    private val discovered = "webapp.BLE.onBLEDeviceDiscovered("

    @Test
    fun scanReportsEachRobotWithTheValuesItAdvertises() {
        val page = Page()
        StandInRobot(page.adapter, "00:11:22:33:44:01", "GoBot01", StandInRobot.GO,
            version = intArrayOf(1, 0, 4, 2), id = byteArrayOf(0x11, 0x22, 0x33, 0x44), battery = 77, rssi = -47)
        page.open()
        page.bridge.BLEStartScanning("1")
        assertEquals("true, null", page.promise("1"))
        // A GO robot's id leaves out the byte at +10 of its manufacturer data.
        assertEquals("webapp.BLE.onBLEDeviceDiscovered(\"GoBot01\", ${0x11003344}, 49, 16, \"1.0.4.B2\", -47, 77)",
            page.waitFor(discovered))
    }

    @Test
    fun connectAndDisconnectThroughTheBridge() {
        val page = Page()
        StandInRobot(page.adapter, "00:11:22:33:44:01", "GoBot01", StandInRobot.GO, id = byteArrayOf(0x11, 0x22, 0x33, 0x44))
        page.open()
        page.bridge.BLEStartScanning("1")
        val id = Page.idOf(page.waitFor(discovered)!!)
        page.bridge.BLEConnectToDevice("2", id)
        assertEquals("webapp.BLE.onBLEDeviceConnected(\"GoBot01\", $id, \"1.2.3.B0\",  false)",
            page.waitFor("webapp.BLE.onBLEDeviceConnected("))
        // Scripts already recorded are skipped by searching from this index, so the earlier
        // discovery cannot satisfy the rediscovery check.
        val mark = Page.scripts.size
        page.bridge.BLEDisconnectFromDevice("3")
        assertNotNull(page.waitFor("webapp.BLE.onBLEDeviceDisconnected()", from = mark))
        // scanning starts again and finds the robot anew
        assertNotNull(page.waitFor(discovered + "\"GoBot01\"", from = mark))
    }

    @Test
    fun scanningRefusalsNameWhatThePhoneLacks() {
        // Each case builds a fresh page lacking one thing. When both Bluetooth and location are
        // missing, the two reasons are joined with "and".
        val cases = listOf(
            { Page(bleHardware = false) } to "null, 'BLE Not Supported'",
            { Page(bluetoothOn = false) } to "null, 'BLE Not Enabled'",
            { Page(location = false) } to "null, 'Location Permissions Not Granted'",
            { Page(bluetoothOn = false, location = false) } to "null, 'BLE Not Enabled and Location Permissions Not Granted'")
        for ((i, case) in cases.withIndex()) {
            val page = case.first().open()
            page.bridge.BLEStartScanning("s$i")
            assertEquals(case.second, page.promise("s$i"))
        }
    }

    @Test
    fun robotsWithHighIdBytesKeepDistinctIdsAndTheRightOneConnects() {
        val page = Page()
        // The top id byte 0x80 is negative as a signed Byte. A 123 robot's id keeps all four
        // bytes, so it must read 0x01020380, not a sign-extended value, and the two robots must
        // not collapse to one id.
        StandInRobot(page.adapter, "00:11:22:33:44:01", "Bot123A", StandInRobot.P123, id = byteArrayOf(0x01, 0x02, 0x03, 0x80.toByte()))
        StandInRobot(page.adapter, "00:11:22:33:44:02", "Bot123B", StandInRobot.P123, id = byteArrayOf(0x05, 0x06, 0x07, 0x80.toByte()))
        page.open()
        page.bridge.BLEStartScanning("1")
        val a = Page.idOf(page.waitFor(discovered + "\"Bot123A\"")!!)
        val b = Page.idOf(page.waitFor(discovered + "\"Bot123B\"")!!)
        assertEquals(0x01020380, a)
        assertNotEquals(a, b)
        page.bridge.BLEConnectToDevice("2", b)
        assertEquals("webapp.BLE.onBLEDeviceConnected(\"Bot123B\", ${b.toUInt()}, \"1.2.3.B0\",  false)",
            page.waitFor("webapp.BLE.onBLEDeviceConnected("))
    }

    @Test
    fun anIdNoRobotHasChangesNothing() {
        val page = Page()
        StandInRobot(page.adapter, "00:11:22:33:44:01", "GoBot01", StandInRobot.GO)
        page.open()
        page.bridge.BLEStartScanning("1")
        page.waitFor(discovered)
        // 42 matches no discovered robot, so the promise settles null and no connection script
        // follows within 1.5 s.
        page.bridge.BLEConnectToDevice("2", 42)
        assertEquals("null, null", page.promise("2"))
        assertNull(page.waitFor("webapp.BLE.onBLEDeviceConnected(", 1500))
    }

    @Test
    fun stopScanningAndPruningReportRobotsLost() {
        val page = Page()
        val go = StandInRobot(page.adapter, "00:11:22:33:44:01", "GoBot01", StandInRobot.GO, id = byteArrayOf(0x11, 0x22, 0x33, 0x44))
        page.open()
        page.bridge.BLEStartScanning("1")
        page.waitFor(discovered)
        page.bridge.BLEStopScanning("2")
        assertEquals("webapp.BLE.onBLEDeviceLost(${0x11003344})", page.waitFor("webapp.BLE.onBLEDeviceLost("))

        val mark = Page.scripts.size
        page.bridge.BLEStartScanning("3")
        assertNotNull(page.waitFor(discovered, from = mark))
        go.advertising = false
        // a robot unheard for 15 s is pruned on the 5 s pruning round that follows
        assertEquals("webapp.BLE.onBLEDeviceLost(${0x11003344})", page.waitFor("webapp.BLE.onBLEDeviceLost(", 25000, mark))
    }
}

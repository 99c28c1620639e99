package com.rm.vcj

import com.ixtenex.vex123_ble.BotSensors
import com.ixtenex.vex123_ble.Device
import com.ixtenex.vex123_ble.EnableProdutionTestMode
import com.ixtenex.vex123_ble.RequestSensorReg
import com.ixtenex.vex123_ble.SendAddCardID
import com.ixtenex.vex123_ble.SendCoderReadCards
import com.ixtenex.vex123_ble.SendCoderRunLED
import com.ixtenex.vex123_ble.SendCoderSetLEDs
import com.ixtenex.vex123_ble.SendCoderSetState
import com.ixtenex.vex123_ble.SetColor
import com.ixtenex.vex123_ble.SetCommandDelay
import com.ixtenex.vex123_ble.SetIgnoreDisconnect
import com.ixtenex.vex123_ble.SetLightSensorATime
import com.ixtenex.vex123_ble.SetLightSensorConfig2Reg
import com.ixtenex.vex123_ble.SetLightSensorConrolReg
import com.ixtenex.vex123_ble.SetLightSensorDLOffset
import com.ixtenex.vex123_ble.SetLightSensorGConfig2Reg
import com.ixtenex.vex123_ble.SetLightSensorGPulse
import com.ixtenex.vex123_ble.SetLightSensorPPulse
import com.ixtenex.vex123_ble.SetLightSensorUROffset
import com.ixtenex.vex123_ble.SetLightSensorWTime
import com.ixtenex.vex123_ble.SetRGB
import com.ixtenex.vex123_ble.SetRawPWM
import com.ixtenex.vex123_ble.SetSensorLED
import com.ixtenex.vex123_ble.SetSensorMode
import com.ixtenex.vex123_ble.StartCalibrateGyro
import com.ixtenex.vex123_ble.StartRF_TX_Test
import com.ixtenex.vex123_ble.UpdateEmmitTime
import com.ixtenex.vex123_ble.VEXBLEDeviceManager
import com.ixtenex.vex123_ble.VEXProgrammerUtils
import com.ixtenex.vex123_ble.WriteSensorReg
import com.ixtenex.vex123_ble.vexCoderLEDColor
import com.ixtenex.vex123_ble.vexDeviceSensorMode
import com.rm.vcj.demo.MainActivity
import com.rm.vcj.demo.Page
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInRobot
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DriveConfigureTest {
    /**
     * Set by connected or by the test that opens the page itself; lastWrite reads this robot's
     * record of writes.
     */
    private lateinit var robot: StandInRobot

    private fun connected(product: Int = StandInRobot.GO) = Page().also { robot = it.openConnected(product) }

    /**
     * The payload of the newest write to uuid. last throws when the robot got none there, which
     * fails the test.
     */
    private fun lastWrite(uuid: UUID) = robot.written.last { it.first == uuid }.second

    /**
     * Lets byte values above 127 be written as plain numbers: toByte keeps the low eight bits, so
     * 0xC8 becomes the byte -56.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun driveCommandsReachTheRobotAndSettleOnItsAck() {
        val page = connected()
        page.bridge.sendGoCommand("1", "DRIVE_FOR 200 50")
        assertEquals("true, null", page.promise("1"))
        // The packet is 0x20 followed by the command word that scriptLineToCommand gives for the
        // same line, low byte first. So 0x3200C802 becomes 02 C8 00 32, with 200 as C8 00 and 50
        // as 32.
        assertArrayEquals(bytes(0x20, 0x02, 0xC8, 0x00, 0x32), lastWrite(Device.VEXProgramCommandChar))
        page.bridge.send123Command("2", "SET_RGB 255 0 16")
        assertEquals("true, null", page.promise("2"))
        page.bridge.BLESendRemoteCommands("3", arrayOf("WAIT 10", "TURN_FOR 90 50"))
        assertEquals("true, null", page.promise("3"))
        page.idle(200)
        // Both remote lines arrive in one write, each as 0x20 and four command bytes: WAIT 10 as
        // 61 0A 00 00, and TURN_FOR 90 50 as 12 5A 00 32.
        assertArrayEquals(bytes(0x20, 0x61, 0x0A, 0, 0, 0x20, 0x12, 0x5A, 0x00, 0x32), lastWrite(Device.VEXProgramCommandChar))
        page.bridge.BLEStopScriptEngine("4")
        page.promise("4")
        page.idle(200)
        // After the script engine is stopped, the last program write is the single byte 0x01.
        assertArrayEquals(bytes(0x01), lastWrite(Device.VEXProgramCommandChar))
    }

    @Test
    fun drivingRefusesInvalidLinesNoRobotAndAnotherCommandsAck() {
        val page = connected()
        // An unknown keyword fails. One bad line fails the whole remote list, and so does an empty
        // list.
        page.bridge.sendGoCommand("1", "JUMP 3")
        assertEquals("false, null", page.promise("1"))
        page.bridge.BLESendRemoteCommands("2", arrayOf("WAIT 10", "JUMP 3"))
        assertEquals("false, null", page.promise("2"))
        page.bridge.BLESendRemoteCommands("3", arrayOf())
        assertEquals("false, null", page.promise("3"))
        // a slow robot's clear-port-events ack arrives while the drive command waits for its own
        robot.latency = 300
        page.bridge.BLEClearPortEvents("4", 1)
        // With 300 ms latency, the clear-port-events ack is still pending 50 ms later when the
        // drive command goes out, and the test expects that drive to answer false.
        page.idle(50)
        page.bridge.sendGoCommand("5", "WAIT 10")
        assertEquals("false, null", page.promise("5"))
        page.bridge.BLEDisconnectFromDevice("6")
        page.waitFor("webapp.BLE.onBLEDeviceDisconnected()")
        // With no robot connected, both drive and configuration calls answer false.
        page.bridge.sendGoCommand("7", "WAIT 10")
        assertEquals("false, null", page.promise("7"))
        page.bridge.sendGoConfig("8", 0, 0x20, 1, 50, 500)
        assertEquals("false, null", page.promise("8"))
    }

    @Test
    fun configurationPacketsSettleOnTheirAcks() {
        val page = connected()
        page.bridge.sendGoConfig("1", 2, 0x20, 1, 50, 500)
        assertEquals("true, null", page.promise("1"))
        // The config packet carries 500 as F4 01, low byte first, ahead of the 50 that closes it.
        assertArrayEquals(bytes(0x51, 2, 0x20, 1, 0xF4, 0x01, 50), lastWrite(Device.VEXProgramCommandChar))
        page.bridge.sendConfigPreset("2", 1)
        assertEquals("true, null", page.promise("2"))
        assertEquals(1, robot.configPreset)
        page.bridge.sendGoSensorMode("3", 2)
        assertEquals("true, null", page.promise("3"))
        page.idle(200)
        assertEquals(2, robot.sensorMode)
        page.bridge.BLEClearPortEvents("4", 3)
        assertEquals("true, null", page.promise("4"))
        assertArrayEquals(bytes(0x21, 3), lastWrite(Device.VEXProgramCommandChar))
        page.bridge.BLEClearPortEvents("5", 7)
        // Port 3 is accepted for clearing and port 2 for configuring, while port 7 and port 9 are
        // refused with false.
        assertEquals("false, null", page.promise("5"))
        page.bridge.sendGoConfig("6", 9, 0x20, 1, 50, 500)
        assertEquals("false, null", page.promise("6"))
    }

    @Test
    fun liveSensorAndPortDataReachThePage() {
        val page = Page()
        robot = StandInRobot(page.adapter, "00:11:22:33:44:01", "Robot01", StandInRobot.GO)
        page.open()
        page.bridge.BLEStartScanning("1")
        val id = Page.idOf(page.waitFor("webapp.BLE.onBLEDeviceDiscovered(")!!)
        // Connects through the manager itself rather than the bridge, passing the discovered id as
        // a UInt, so no promise is involved.
        MainActivity.go123Manager.connectToDevice(id.toUInt())
        robot.sensors = intArrayOf(100, -200, 1000, 5, -6, 7, 10, -20, 30, 100, 50, 60, 300)
        robot.ports = bytes(
            0x20, 5, 8, 3, 0xF6, 0xE8, 0x03, 0, 0, 1, 2,               // motor on port 0
            0x11, 0, 2, 50, 1,                                        // magnet on port 1
            0x82, 0, 3, 0, 1, 0,                                      // bumper on port 2
            0xA3, 7, 10, 90, 1, 0, 20, 90, 0, 0xF4, 0x01, 0, 0,       // drive train on port 3
            0xD4, 4, 13, 88, 2, 30, 45, 0, 0x10, 0x27, 0, 0, 1, 2, 3, 3) // 123 bot on port 4
        // Accelerometer, gyro, brightness, proximity and floor values pass through unchanged. Hue
        // 100 and the angles 10, -20 and 30 come out as 141, 14, -28 and 42, each the raw value
        // times 360 / 255 with the fraction dropped.
        assertEquals("webapp.BLE.onBLESensorUpdate({hue: 141,brightness: 50,proximity: 60,accX: 100,accY: -200," +
                "accZ: 1000,gyroX: 5,gyroY: -6,gyroZ: 7,pitch: 14,roll: -28,yaw: 42,floor: 300})",
            page.waitFor("webapp.BLE.onBLESensorUpdate("))
        // The update counter is stripped so the comparison doesn't depend on how many updates came
        // before.
        val ports = page.waitFor("webapp.BLE.onBLEPortsUpdate(")!!.replace(Regex("updateCounter: \\d+, "), "")
        // Port 0 shows signed and two-byte readings: F6 is velocity -10, and E8 03, low byte
        // first, is position 1000. In the same way, port 3's F4 01 is position 500 and port 4's 10
        // 27 is 10000.
        assertEquals("webapp.BLE.onBLEPortsUpdate({battery: 88.0, ports: [" +
                "{portNumber: 0, deviceID: 32, activeCommand: 5, velocity: -10, position: 1000, current: 3, flags: 1, modeBits: 2}, " +
                "{portNumber: 1, deviceID: 16, activeCommand: 0, pwm: 50, flags: 1}, " +
                "{portNumber: 2, deviceID: 128, activeCommand: 0, pwm: 0, state: 1, flags: 0}, " +
                "{portNumber: 3, deviceID: 160, activeCommand: 7, velocity: 20, position: 500, heading: 90, flags: 0}, " +
                "{portNumber: 4, deviceID: 208, activeCommand: 4, buttonState: 1, flags: 2, heading: 45, position: 10000, " +
                "pressedEvents: 2, releasedEvents: 3, velocity: 30, activeCommand: 4, colorIndex: 3}]})", ports)
    }

    @Test
    fun libraryCommandApiWritesThePacketsItBuilds() {
        val page = connected()
        // These calls go straight to the connected robot's manager, bypassing the bridge and its
        // promises.
        val ble: VEXBLEDeviceManager = MainActivity.go123Manager.bleManager
        val sensor = Device.VEXSensorGryoCMDChar
        val program = Device.VEXProgramCommandChar
        // Each case pairs a library call with the characteristic it must write and the exact
        // payload. An LED level of 150 is expected as 100, and an offset of -5 as its two's
        // complement FB. The pulse settings put the first argument in the top two bits over the
        // second: 2 and 70 give 128 + 63, and 1 and 8 give 64 + 8. A command delay of 0x1234 goes
        // low byte first as 34 12.
        val cases = listOf<Triple<() -> Unit, UUID, ByteArray>>(
            Triple({ ble.SetSensorLED(150u) }, sensor, bytes(0x12, 100) + ByteArray(19)),
            Triple({ ble.SetSensorMode(vexDeviceSensorMode.SENSOR_MODE_GESTURE) }, sensor, bytes(0x10, 3)),
            Triple({ ble.SetLightSensorATime(0x40u) }, sensor, bytes(0x11, 0x81, 0x40)),
            Triple({ ble.SetLightSensorWTime(0x20u) }, sensor, bytes(0x11, 0x82, 0x20)),
            Triple({ ble.SetLightSensorPPulse(2u, 70u) }, sensor, bytes(0x11, 0x8E, 128 + 63)),
            Triple({ ble.SetLightSensorGPulse(1u, 8u) }, sensor, bytes(0x11, 0xA6, 64 + 8)),
            Triple({ ble.SetLightSensorConrolReg(1u, 2u, 3u) }, sensor, bytes(0x11, 0x8F, 0x4B)),
            // an LED drive above 3 is sent as 3, and the gains keep their values
            Triple({ ble.SetLightSensorConrolReg(4u, 1u, 2u) }, sensor, bytes(0x11, 0x8F, 0xC6)),
            Triple({ ble.SetLightSensorConfig2Reg(2u) }, sensor, bytes(0x11, 0x90, 32)),
            Triple({ ble.SetLightSensorUROffset(-5) }, sensor, bytes(0x11, 0x9D, 0xFB)),
            Triple({ ble.SetLightSensorDLOffset(7) }, sensor, bytes(0x11, 0x9E, 7)),
            Triple({ ble.SetLightSensorGConfig2Reg(9u, 2u, 1u) }, sensor, bytes(0x11, 0xA3, 32 + 16 + 7)),
            Triple({ ble.StartCalibrateGyro() }, sensor, bytes(0x22)),
            Triple({ ble.UpdateEmmitTime(9u) }, sensor, bytes(0x30, 9)),
            Triple({ ble.SetColor(5u) }, sensor, bytes(0x40, 5, 0, 0)),
            Triple({ ble.SetRGB(1u, 2u, 3u) }, sensor, bytes(0x40, 1, 2, 3)),
            Triple({ ble.WriteSensorReg(BotSensors.Light, 0x80u, arrayOf(1u, 2u)) }, Device.VEXSensorRegWriteChar, bytes(1, 57, 0x80, 2, 1, 2)),
            Triple({ ble.RequestSensorReg(BotSensors.Gyro, 0x10u, 4u) }, Device.VEXSensorRegWriteChar, bytes(2, 105, 0x10, 4)),
            Triple({ ble.SetRawPWM(2u, 200u) }, program, bytes(0x30, 2, 200)),
            Triple({ ble.SendAddCardID(7u) }, program, bytes(0x13, 7)),
            Triple({ ble.SetCommandDelay(0x1234u) }, program, bytes(0x1A, 0x34, 0x12)),
            Triple({ ble.SetIgnoreDisconnect(true) }, program, bytes(0x1B, 1)),
            Triple({ ble.EnableProdutionTestMode(false) }, program, bytes(0x52, 0)),
            Triple({ ble.StartRF_TX_Test(0x0102u, 0x0304u) }, Device.VEXRFTestCmdChar, bytes(1, 1, 2, 1, 4, 3, 2)))
        // Each call is followed by an idle so its write reaches the robot before lastWrite looks,
        // and each case reads only the newest write on its own characteristic.
        for ((action, uuid, expected) in cases) {
            action()
            page.idle(100)
            assertArrayEquals(expected, lastWrite(uuid))
        }
    }

    @Test
    fun coderCommandApiWritesToTheCoder() {
        val page = connected(StandInRobot.CODER)
        val ble = MainActivity.go123Manager.bleManager
        val coder = Device.VEXCoderCommandChar
        // SendCoderRunLED's third and fourth arguments appear swapped in the packet (5, 2, 3, 1
        // gives 5 2 1 3). The LED list is sent as 0x68, one byte per given color, then zeros up to
        // eleven color bytes.
        val cases = listOf<Pair<() -> Unit, ByteArray>>(
            { ble.SendCoderReadCards() } to bytes(0x60),
            { ble.SendCoderSetState(3u) } to bytes(0x64, 3),
            { ble.SendCoderRunLED(5u, 2u, 3u, 1u) } to bytes(0x61, 5, 2, 1, 3),
            { ble.SendCoderSetLEDs(arrayOf(vexCoderLEDColor.Green, vexCoderLEDColor.Yellow)) } to bytes(0x68, 1, 3) + ByteArray(9))
        for ((action, expected) in cases) {
            action()
            page.idle(100)
            assertArrayEquals(expected, lastWrite(coder))
        }
    }

    @Test
    fun scriptLinesEncodeAndDecodeAlike() {
        val cases = listOf(
            "DRIVE_FOR 200 50" to "Drive For 200 mm, 50 mmps",
            "DRIVE_FOR -100 20" to "Drive For -100 mm, 20 mmps",
            "TURN_FOR 90 50" to "Turn For 90 degs, 100 mmps",
            "PLAY_SOUND 4" to "Play Sound: Tone: 3 MIDI: 4 Voice: 0",
            "PLAY_TONE 5" to "Play Sound: Tone: 1 MIDI: 5 Voice: 0",
            "PLAY_MIDI 60" to "Play Sound: Tone: 2 MIDI: 60 Voice: 0",
            "SET_RGB 255 0 16" to "LED Color: Red: 255 Green: 0 Blue: 16",
            "WAIT 1000" to "Delay: 1000 (ms)",
            "DELAY 5" to "Delay: 5 (ms)",
            "IF_CRASH" to "Unknown")
        for ((line, text) in cases) {
            // The script line doubles as the assertion message, naming the failing case.
            assertEquals(line, text, VEXProgrammerUtils.byteCommandToString(VEXProgrammerUtils.scriptLineToCommand(line).toUInt()))
        }
        assertEquals(0x3200C802, VEXProgrammerUtils.scriptLineToCommand("DRIVE_FOR 200 50"))
        // a negative comparison stays in its byte and leaves the distance whole
        assertEquals(0x0064FF62, VEXProgrammerUtils.scriptLineToCommand("IF_PROX -1 100"))
        // A keyword outside the table and a known one missing its arguments both encode as 0.
        assertEquals(0, VEXProgrammerUtils.scriptLineToCommand("JUMP 3"))
        assertEquals(0, VEXProgrammerUtils.scriptLineToCommand("DRIVE_FOR"))
        // 0xFF decodes as No Command rather than Unknown.
        assertEquals("No Command", VEXProgrammerUtils.byteCommandToString(0xffu))
    }
}

package com.rm.vcj

import com.rm.vcj.demo.Page
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.FirmwareServer
import standin.StandInRobot

@RunWith(RobolectricTestRunner::class)
class FirmwareTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: FirmwareServer
    private lateinit var robot: StandInRobot

    // 200 bytes: more than the image header imgIdRequestData reads, and not a whole number of blocks
    private val appImage = ByteArray(200) { (it * 7 + 1).toByte() }
    private val bootImage = ByteArray(130) { (it * 3 + 5).toByte() }

    @Before
    fun serve() {
        server = FirmwareServer(folder.root).setAsFirmwareHost()
        // The beta catalog names 1.3.0 build 7 and the public one 1.2.9 build 0; only the beta
        // path has a bootloader catalog.
        server.put("os/public_beta/Go/catalog_dev.txt", "GO_APP_FW_1_3_0_7")
        server.put("os/public_beta/Go/GO_APP_FW_1_3_0_7.vexos", FirmwareServer.hex(appImage))
        server.put("os/public/Go/catalog.txt", "GO_APP_FW_1_2_9_0")
        server.put("os/public_beta/Go/Bootloader/catalog.txt", "GO_BOOT_FW_1_0_5_0")
        server.put("os/public_beta/Go/Bootloader/GO_BOOT_FW_1_0_5_0.vexos", FirmwareServer.hex(bootImage))
    }

    @After
    fun stop() = server.close()

    private fun connected(product: Int = StandInRobot.GO) = Page().also { robot = it.openConnected(product) }

    @Test
    fun versionsComeFromTheCatalogOfTheChannelAndFromTheRobot() {
        val page = connected()
        page.bridge.BLEGetCurrentFirmware("1")
        // With no channel set, the beta catalog answers and its name is turned into '1.3.0.B7'.
        // Channel 1 then switches to the public catalog.
        assertEquals("'1.3.0.B7', null", page.promise("1"))
        page.bridge.BLESetFirmwareChannel("2", 1)
        assertEquals("true, null", page.promise("2"))
        page.bridge.BLEGetCurrentFirmwareFor("3", 0x31)
        assertEquals("'1.2.9.B0', null", page.promise("3"))
        page.bridge.BLEGetCurrentBootloader("4")
        // The test expects the bootloader version 1.0.5.B0 after the switch, although that is
        // served only under the beta path.
        assertEquals("'1.0.5.B0', null", page.promise("4"))
        page.bridge.BLEGetCurrentBootloaderFor("5", 0x31)
        assertEquals("'1.0.5.B0', null", page.promise("5"))
        page.bridge.BLEGetBrainFirmware("6")
        assertEquals("'1.2.3.B0', null", page.promise("6"))
        page.bridge.BLEGetBrainBootloader("7")
        assertEquals("'1.0.2.B0', null", page.promise("7"))
    }

    @Test
    fun versionRulesForUnknownChannelsProductsMissingCatalogsAndNoRobot() {
        val page = Page().open()
        page.bridge.BLESetFirmwareChannel("1", 9)
        assertEquals("false, null", page.promise("1"))
        page.bridge.BLEGetCurrentFirmwareFor("2", 0x55)
        // An unknown product gives '0.0.0.B0' for firmware, while the bootloader lookup formats
        // its empty version as '0.0.0b0'.
        assertEquals("'0.0.0.B0', null", page.promise("2"))
        page.bridge.BLEGetCurrentBootloaderFor("3", 0x41)
        assertEquals("'0.0.0b0', null", page.promise("3"))
        page.bridge.BLESetFirmwareChannel("4", 1)
        page.bridge.BLEGetCurrentFirmwareFor("5", 0x41)
        assertEquals("'0.0.0.B0', null", page.promise("5"))
        page.bridge.BLEGetBrainFirmware("6")
        // Without a robot, the brain firmware answers an empty string and the bootloader answers
        // null.
        assertEquals("'', null", page.promise("6"))
        page.bridge.BLEGetBrainBootloader("7")
        assertEquals("null, null", page.promise("7"))
    }

    @Test
    fun firmwareUpdateRebootsIntoBootloadModeAndTransfersTheServedImage() {
        val page = connected()
        page.bridge.BLEStartFirmwareUpdate("1")
        // The update first makes the robot reconnect with the bootload flag true and its
        // bootloader version, and only then is the promise answered with 0.
        assertNotNull(page.waitFor("webapp.BLE.onBLEDeviceConnected(\"Robot01\", ${0x12005678}, \"1.0.2.B0\", true)", 10000))
        assertEquals("0, null", page.promise("1", 10000))
        assertEquals("webapp.BLE.onBLEDeviceFWUpdateComplete(0)", page.waitFor("webapp.BLE.onBLEDeviceFWUpdateComplete(", 10000))
        assertEquals("webapp.BLE.onBLEDeviceFWUpdateProgress(100)", page.events("webapp.BLE.onBLEDeviceFWUpdateProgress(").last())
        // robot.image holds what was flashed, and it must equal the served bytes after hex
        // decoding.
        assertArrayEquals(appImage, robot.image)
    }

    @Test
    fun aRobotThatRestartsInAppModeIsAskedAgainOnEachUpdate() {
        val page = connected()
        robot.failedBootloads = 3
        page.bridge.BLEStartFirmwareUpdate("1")
        assertEquals("22, null", page.promise("1", 20000))
        robot.failedBootloads = 1
        page.bridge.BLEStartFirmwareUpdate("2")
        assertEquals("0, null", page.promise("2", 20000))
        assertEquals("webapp.BLE.onBLEDeviceFWUpdateComplete(0)", page.waitFor("webapp.BLE.onBLEDeviceFWUpdateComplete(", 10000))
    }

    @Test
    fun bootloaderUpdateTransfersTheServedImageInAppMode() {
        val page = connected()
        page.bridge.BLEStartBootloaderUpdate("1")
        assertEquals("0, null", page.promise("1", 5000))
        assertEquals("webapp.BLE.onBLEDeviceBLUpdateComplete(0)", page.waitFor("webapp.BLE.onBLEDeviceBLUpdateComplete(", 10000))
        assertEquals("webapp.BLE.onBLEDeviceBLUpdateProgress(100)", page.events("webapp.BLE.onBLEDeviceBLUpdateProgress(").last())
        assertArrayEquals(bootImage, robot.image)
    }

    @Test
    fun updatesAreRefusedWithTheirStatusCodes() {
        val page = Page().open()
        page.bridge.BLEStartFirmwareUpdate("1")
        assertEquals("10, null", page.promise("1"))
        page.bridge.BLEStartBootloaderUpdate("2")
        assertEquals("10, null", page.promise("2"))

        val p123 = Page()
        StandInRobot(p123.adapter, "00:11:22:33:44:02", "Bot123A", StandInRobot.P123)
        p123.open().connect("Bot123A")
        // a refused bootloader update leaves nothing in progress
        p123.bridge.BLEStartBootloaderUpdate("3")
        assertEquals("12, null", p123.promise("3"))
        p123.bridge.BLEStartBootloaderUpdate("4")
        assertEquals("12, null", p123.promise("4"))
        // The second firmware request is sent without waiting for the first, and it is the one
        // answered with 11.
        p123.bridge.BLEStartFirmwareUpdate("5")
        p123.bridge.BLEStartFirmwareUpdate("6")
        assertEquals("11, null", p123.promise("6"))
    }

    @Test
    fun aFlashFailureOrABadImageEndsTheUpdateWithFailure() {
        val page = connected()
        robot.flashError = true
        page.bridge.BLEStartBootloaderUpdate("1")
        assertEquals("webapp.BLE.onBLEDeviceBLUpdateComplete(1)", page.waitFor("webapp.BLE.onBLEDeviceBLUpdateComplete(", 10000))

        robot.flashError = false
        server.put("os/public_beta/Go/Bootloader/GO_BOOT_FW_1_0_5_0.vexos", "not an image")
        // Marks where this attempt's scripts begin, so waitFor skips the completion event the
        // flash failure already produced.
        val mark = Page.scripts.size
        page.bridge.BLEStartBootloaderUpdate("2")
        assertEquals("webapp.BLE.onBLEDeviceBLUpdateComplete(1)", page.waitFor("webapp.BLE.onBLEDeviceBLUpdateComplete(", 10000, mark))
    }
}

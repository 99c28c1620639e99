/*
 * Drives the robot commands of the web bridge against a connected StandInRobot and checks both the
 * promise each call settles with and the state the robot ends up in. The commands covered are
 * renaming, reading the name, locating, and the 123 and Coder user settings. The tests also cover
 * the calls refused while a command is busy or no robot is connected, and the sleep calls that set
 * the window's keep-screen-on flag. Each promise answer reads as a result followed by an error.
 */
package com.rm.vcj

import android.view.WindowManager
import com.rm.vcj.demo.Page
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInRobot

@RunWith(RobolectricTestRunner::class)
class RobotSettingsTest {
    private lateinit var robot: StandInRobot

    /**
     * Opens a page already connected to a robot of the given product and keeps that robot, so
     * tests can check what the bridge's writes changed in it.
     */
    private fun connected(product: Int = StandInRobot.GO) = Page().also { robot = it.openConnected(product) }

    @Test
    fun renameGetNameAndLocate() {
        val page = connected()
        page.bridge.BLERenameDevice("1", "Rover")
        assertEquals("true, null", page.promise("1"))
        assertEquals("Rover", robot.name)
        page.bridge.BLEGetDeviceName("2")
        assertEquals("'Rover', null", page.promise("2"))
        page.bridge.BLELocateDevice("3", 5)
        // The locate promise can take up to five seconds to settle, so the wait is widened; the
        // robot records the duration byte it was sent.
        assertEquals("true, null", page.promise("3", 5000))
        assertEquals(5, robot.lastLocateDuration)
    }

    @Test
    fun renameCutsLongNamesRefusesBusyOrUnconnectedAndWorksASecondTime() {
        val page = connected()
        page.bridge.BLERenameDevice("1", "LongRobotName")
        assertEquals("true, null", page.promise("1"))
        // The stored name is the first seven characters of the requested one, the width of the
        // name field the robot advertises.
        assertEquals("LongRob", robot.name)
        page.bridge.BLELocateDevice("2", 2)
        page.bridge.BLERenameDevice("3", "Busy")
        // Locate "2" has not settled yet, so this rename is refused with false rather than queued.
        assertEquals("false, null", page.promise("3"))
        page.promise("2", 5000)
        // the first rename's three-second timeout has passed: a later rename still completes
        page.bridge.BLERenameDevice("4", "Second")
        assertEquals("true, null", page.promise("4"))
        page.bridge.BLEDisconnectFromDevice("5")
        page.waitFor("webapp.BLE.onBLEDeviceDisconnected()")
        // With no robot connected, rename and locate settle false and the name getter settles
        // null.
        page.bridge.BLERenameDevice("6", "Nobody")
        assertEquals("false, null", page.promise("6"))
        page.bridge.BLELocateDevice("7", 2)
        assertEquals("false, null", page.promise("7"))
        page.bridge.BLEGetDeviceName("8")
        assertEquals("null, null", page.promise("8"))
    }

    @Test
    fun settingsOf123Robot() {
        val page = connected(StandInRobot.P123)
        page.bridge.BLEGet123UserSettings("1")
        assertEquals("{timeout: 300000, volume: 3}, null", page.promise("1"))
        page.idle(1200) // the getter's one-second wait shares the update's answer slot
        page.bridge.BLEUpdate123UserSettings("2", 7, 60000)
        assertEquals("true, null", page.promise("2", 3000))
        assertEquals(7, robot.volume)
        assertEquals(60000L, robot.idleTimeout)
        // someone changes the volume on the robot before the update is checked
        page.bridge.BLEUpdate123UserSettings("3", 8, 60000)
        page.idle(300)
        // The update reads the settings back to check them; the volume now differs from the
        // requested 7, so the promise settles false.
        robot.volume = 2
        assertEquals("false, null", page.promise("3", 3000))
    }

    @Test
    fun settingsOfCoder() {
        val page = connected(StandInRobot.CODER)
        page.bridge.BLEGetCoderUserSettings("1")
        assertEquals("{timeout: 300000}, null", page.promise("1"))
        page.bridge.BLEUpdateCoderTimeout("2", 90000)
        assertEquals("true, null", page.promise("2", 3000))
        // The Coder timeout is written as a little-endian 32-bit field, and the robot stores it as
        // a Long.
        assertEquals(90000L, robot.idleTimeout)
        page.bridge.BLEGetCoderUserSettings("3")
        assertEquals("{timeout: 90000}, null", page.promise("3"))
    }

    @Test
    fun settingsWithoutARobotSettle() {
        // With no robot connected, both settings getters settle null and both updates settle
        // false, so none of the promises is left waiting.
        val page = Page().open()
        page.bridge.BLEGet123UserSettings("1")
        assertEquals("null, null", page.promise("1"))
        page.bridge.BLEGetCoderUserSettings("2")
        assertEquals("null, null", page.promise("2"))
        page.bridge.BLEUpdate123UserSettings("3", 5, 1000)
        assertEquals("false, null", page.promise("3"))
        page.bridge.BLEUpdateCoderTimeout("4", 1000)
        assertEquals("false, null", page.promise("4"))
    }

    @Test
    fun disableAndEnableSleepFollowTheWindowFlag() {
        val page = Page().open()
        val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        // DisableSleep sets the keep-screen-on flag and EnableSleep clears it; both settle with
        // null.
        page.bridge.DisableSleep("1")
        assertEquals("null, null", page.promise("1"))
        assertEquals(keepOn, page.activity.window.attributes.flags and keepOn)
        page.bridge.EnableSleep("2")
        assertEquals("null, null", page.promise("2"))
        assertEquals(0, page.activity.window.attributes.flags and keepOn)
    }
}

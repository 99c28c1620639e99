/*
 * Drives MainActivity under Robolectric through page dialogs, bridge alerts, its lifecycle, and
 * the Bluetooth and location prompts. Small helpers click the latest AlertDialog's buttons, and
 * the tests check what reaches the page as scripts. The page's JavaScript dialogs are settled
 * through JsResult objects whose receiver appends each confirmed result to completed.
 */
package com.rm.vcj

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.rm.vcj.demo.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInRobot
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LifeCycleTest {
    /**
     * Filled by receiver in completion order, which the dialog test compares against.
     */
    private val completed = mutableListOf<JsResult>()
    private val receiver = JsResult.ResultReceiver { completed.add(it) }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(button: Int) {
        dialog().getButton(button).performClick()
        // Idles the main looper so anything the click posts has run before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun pageDialogsAreShownNativelyAndAlwaysComplete() {
        val page = Page().open()
        val client = shadowOf(page.webView).webChromeClient!!
        val alert = JsResult(receiver)
        // onJsAlert returning true tells the WebView that the app handles the dialog.
        assertTrue(client.onJsAlert(page.webView, "file:///page", "Hello", alert))
        assertEquals("Hello", message())
        click(DialogInterface.BUTTON_POSITIVE)
        val confirm = JsResult(receiver)
        client.onJsConfirm(page.webView, "file:///page", "Sure?", confirm)
        click(DialogInterface.BUTTON_NEGATIVE)
        val prompt = JsPromptResult(receiver)
        client.onJsPrompt(page.webView, "file:///page", "Name?", "Bot", prompt)
        // The field starts with the default Bot, so replacing it shows that confirm passes on the
        // typed text, not the default.
        findEdit(dialog()).setText("Rover")
        click(DialogInterface.BUTTON_POSITIVE)
        val dismissed = JsResult(receiver)
        client.onJsConfirm(page.webView, "file:///page", "Leave?", dismissed)
        // Cancelling without a button goes through the cancel listener, which still settles the
        // result.
        dialog().cancel()
        page.idle(0)
        // Robolectric's JsResult shadow records a cancel instead of passing it on
        assertEquals(listOf(alert, prompt), completed)
        assertTrue(alert.result)
        assertTrue(shadowOf(confirm).wasCancelled())
        assertEquals("Rover", prompt.stringResult)
        assertTrue(shadowOf(dismissed).wasCancelled())
    }

    private fun findEdit(d: AlertDialog): EditText {
        // A depth-first search of the view tree for the first EditText; the !! fails the test when
        // the dialog has none.
        fun find(v: android.view.View): EditText? = when (v) {
            is EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(d.window!!.decorView)!!
    }

    @Test
    fun displayAlertResolvesOnOkAndPrintNativeConsoleResolves() {
        val page = Page().open()
        // the WebView calls the bridge on a thread of its own
        thread { page.bridge.displayAlert("1", "Title", "Message") }.join()
        page.idle(0)
        // The promise stays open while the alert is on screen, and it resolves with null only
        // after OK.
        assertNull(page.promise("1", 300))
        assertEquals("Message", message())
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("null, null", page.promise("1"))
        page.bridge.printNativeConsole("2", "log line")
        assertEquals("null, null", page.promise("2"))
        // A null message still resolves the promise.
        page.bridge.printNativeConsole("3", null)
        assertEquals("null, null", page.promise("3"))
    }

    @Test
    fun stopSuspendsThePageAndTheNextResumeActivatesItOnce() {
        val page = Page().open()
        page.controller.pause().stop()
        assertNotNull(page.waitFor("webapp.nativeInterface.onAppSuspended()"))
        page.idle(100)
        page.controller.restart().start().resume()
        page.idle(300)
        // A second resume without a stop in between must not report the page active again, so
        // exactly one onAppBecomeActive is expected.
        page.controller.pause().resume()
        page.idle(300)
        assertEquals(1, page.events("webapp.nativeInterface.onAppBecomeActive()").size)
        // finishing: once the page has been told, the web view is released and forgotten, and a
        // device event queued before that is dropped
        val viewer = page.app.webappInterface!!
        page.controller.pause().stop()
        shadowOf(android.os.Looper.getMainLooper()).runOneTask()
        viewer.deviceAdded("00:11:22:33:44:01", "GoBot01", -60)
        page.controller.destroy()
        page.idle(100)
        assertTrue(shadowOf(page.webView).wasDestroyCalled())
        assertNull(page.app.jsI)
        assertNull(page.app.webappInterface)
    }

    @Test
    fun robotEventsAfterDestroyGoNowhere() {
        val page = Page()
        StandInRobot(page.adapter, "00:11:22:33:44:01", "GoBot01", StandInRobot.GO)
        page.open()
        page.bridge.BLEStartScanning("1")
        assertNotNull(page.waitFor("webapp.BLE.onBLEDeviceDiscovered(\"GoBot01\"", 5000))
        page.controller.pause().stop().destroy()
        // the robot still advertises to the scan that goes on
        page.idle(3000)
        // The discoveries that arrive after destroy must not bring the bridge back.
        assertNull(page.app.jsI)
    }

    @Test
    fun refusedBluetoothAsksAgainAndAcceptedRestartsScanning() {
        val page = Page(bluetoothOn = false)
        StandInRobot(page.adapter, "00:11:22:33:44:01", "GoBot01", StandInRobot.GO)
        page.open()
        page.bridge.BLEStartScanning("1")
        // With the adapter off, the scan answers an error and the activity asks the system to
        // enable Bluetooth.
        assertEquals("null, 'BLE Not Enabled'", page.promise("1"))
        val request = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // After a refusal the app shows a dialog that can't be dismissed, so OK is the only way
        // on, and it asks again.
        assertFalse(shadowOf(dialog()).isCancelable)
        click(DialogInterface.BUTTON_POSITIVE)
        val again = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, again.intent.action)
        shadowOf(page.adapter).setEnabled(true)
        shadowOf(page.activity).receiveResult(again.intent, Activity.RESULT_OK, null)
        assertNotNull(page.waitFor("webapp.BLE.onBLEDeviceDiscovered(\"GoBot01\"", 5000))
    }

    @Test
    fun locationPermissionAnswersAndDenials() {
        val page = Page(location = false)
        StandInRobot(page.adapter, "00:11:22:33:44:01", "GoBot01", StandInRobot.GO)
        page.open()
        val permission = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // The result is fed straight to the activity with request code 69, the same code the
        // activity is later seen asking with.
        page.activity.onRequestPermissionsResult(69, permission, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(page.waitFor("webapp.nativeInterface.onAppBecomeActive()"))

        // a first denial asks again
        page.activity.onRequestPermissionsResult(69, permission, intArrayOf(PackageManager.PERMISSION_DENIED))
        page.idle(600)
        assertEquals("VEX Classroom needs location permissions to scan for VEX devices.", message())
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(69, shadowOf(page.activity).lastRequestedPermission.requestCode)

        // a denial after the recorded one leads to the app's settings
        page.activity.onRequestPermissionsResult(69, permission, intArrayOf(PackageManager.PERMISSION_DENIED))
        page.idle(600)
        click(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(page.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent opens this app's own details page by package name.
        assertEquals("package:com.vex.teacherapp", settings.dataString)

        // back from the settings with the permission granted, scanning restarts
        shadowOf(page.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A pause and resume stand for coming back from the settings screen.
        page.controller.pause().resume()
        assertNotNull(page.waitFor("webapp.BLE.onBLEDeviceDiscovered(\"GoBot01\"", 5000))
    }
}

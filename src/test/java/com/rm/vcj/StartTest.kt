/*
 * Starts the page and checks that it loads the bundled web app, wires the bridge's interfaces to
 * the activity's managers and fragment, and answers a scan request. The scan's promise settling
 * true shows the bridge works end to end.
 */
package com.rm.vcj

import com.rm.vcj.demo.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsThePageAndExposesTheBridge() {
        val page = Page().open()
        assertEquals("file:///android_asset/webapp/index.html", shadowOf(page.webView).lastLoadedUrl)
        val app = page.app
        // The bridge must hold the same 123 manager and the activity's first fragment, not copies
        // of them.
        assertSame(com.rm.vcj.demo.MainActivity.go123Manager, app.go123Interface)
        assertSame(page.activity.supportFragmentManager.fragments.first(), app.webappInterface)
        org.junit.Assert.assertNotNull(app.jsI)
        page.bridge.BLEStartScanning("1")
        assertEquals("true, null", page.promise("1"))
    }
}

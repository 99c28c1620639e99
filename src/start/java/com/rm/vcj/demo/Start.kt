package com.rm.vcj.demo

import com.rm.vcj.VCAApplication
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The README's start: runs MainActivity under Robolectric, the app's host here, plays the page
 * and prints what the app did.
 */
fun main() {
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        val page = Page().open()
        val app = page.app as VCAApplication
        println("Page loaded: " + org.robolectric.Shadows.shadowOf(page.webView).lastLoadedUrl)
        println("Bridge registered as AndroidNativeInterface: " + page.bridge.javaClass.name)
        println("Application holds Go123Interface: " + (app.go123Interface != null) + ", JavaScriptInterface: " + (app.jsI != null))
        page.bridge.BLEStartScanning("scan")
        println("BLEStartScanning answered: " + page.promise("scan"))
        println("Scripts the page received:")
        Page.scripts.forEach { println("  $it") }
    }
}

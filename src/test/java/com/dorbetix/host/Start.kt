package com.dorbetix.host

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here: Robolectric is its host. Starts the local server, launches the app from
 * its manifest, lets the intro run, then prints the texts on screen and writes a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun run() {
        val activity = AppHost.launch().get()
        AppHost.settle(SECONDS)
        val screen = activity.window.decorView
        println("== On screen ==")
        AppHost.texts(screen).forEach { println(it) }
        val png = File(System.getProperty("dorbetix.screenshot") ?: "target/start/home.png")
        AppHost.screenshot(screen, png)
        println("== Screenshot: ${png.absolutePath}")
    }

    companion object {
        private const val SECONDS = 5

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

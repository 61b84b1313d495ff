package com.dorbetix.host

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.dorbetix.dorbetix.activities.HomeActivity
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.stubs.server.LocalServer
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * Runs the app as its host would: the local server (stubs/server) answers for the outside
 * services, HomeActivity is launched from the manifest's App, and the main looper is turned while
 * the app's background work comes back.
 */
object AppHost {
    /** One server per JVM; the app is pointed at it through the dorbetix.* settings. */
    val server: LocalServer by lazy { LocalServer.start().applySettings() }

    /** Setup turns the looper too, so frames follow the clock from the start, as in [settle]. */
    fun launch(): ActivityController<HomeActivity> {
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(HomeActivity::class.java).setup()
    }

    /** Turns the main looper until [done] holds, or fails after [seconds]. */
    fun settle(seconds: Int = 10, done: () -> Boolean = { false }): Boolean {
        // Frames follow the clock, moved on each turn as real time goes: an endless animation (the
        // dialogs' loading circle) can't keep the looper turning on its own frames for ever.
        ShadowChoreographer.setPaused(true)
        // Both clocks get [seconds]: the real one for the server's threads, the app's own where a
        // busy machine makes each turn slow (a cold start's first screen came after 10 real seconds).
        val end = System.currentTimeMillis() + seconds * 1000
        var appMillis = 0
        while (System.currentTimeMillis() < end || appMillis < seconds * 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            appMillis += 50
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** The workflows live in AppDirector, an object: end them so the next launch starts anew. */
    fun reset() {
        WorkflowKey.values().forEach { AppDirector.removeWorkflows(it) }
    }

    fun controllers(router: Router?): List<Controller> = router?.backstack?.map { it.controller() } ?: emptyList()

    /** The texts on screen, top to bottom, of the views that are shown. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun screenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/**
 * Base of the classes that run the app: the server must answer, and the settings point at it,
 * before Robolectric creates the App of each test.
 */
abstract class AppTest {
    /** Android grants the manifest's normal permissions when the app is installed. */
    @Before
    fun install() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE, Manifest.permission.USE_FINGERPRINT)

    /** The device as its user has it: location on and allowed, a fix in the Seattle market, and its motion sensors. */
    @Before
    fun placeDevice() {
        HostLocation.setUp()
        HostSensors.setUp()
    }

    /** Branch's link service, answered by the host. */
    @Before
    fun answerLinks() = HostBranch.install()

    @After
    fun endLinks() = HostBranch.shutDown()

    @After
    fun endWorkflows() = AppHost.reset()

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            AppHost.server
        }
    }
}

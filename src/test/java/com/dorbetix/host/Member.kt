package com.dorbetix.host

import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.activities.HomeActivity
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.ui.login.LoginView
import com.dorbetix.dorbetix.ui.login.PreLoginView
import com.dorbetix.dorbetix.ui.main.drive.DriveView
import com.dorbetix.dorbetix.ui.main.newmap.MapView
import com.dorbetix.dorbetix.ui.main.onboarding.OnboardingView
import com.dorbetix.dorbetix.ui.main.onboarding.drive.DriveFTUEView
import org.junit.Assert.assertTrue
import org.robolectric.android.controller.ActivityController

/**
 * The local server's seeded member, and the steps a user takes to the map, the drawer and the
 * login screen.
 */
object Member {
    const val EMAIL = "member@dorbetix.test"
    const val PASSWORD = "Passw0rd!"
    const val PHONE = "2065550100"
    const val FIRST_NAME = "Robin"
    const val PIN = "1234"

    /** Launches the app and closes the first run's tour: the map is on top. */
    fun home(): ActivityController<HomeActivity> {
        val controller = AppHost.launch()
        AppHost.settle { AppHost.controllers(AppDirector.contentRouter).lastOrNull() is OnboardingView }
        screen().findViewById<View>(R.id.closeBtn).performClick()
        AppHost.settle { AppHost.controllers(AppDirector.contentRouter).last() is MapView }
        return controller
    }

    /** The view of the controller on top of the content router. */
    fun screen(): View = AppHost.controllers(AppDirector.contentRouter).last().view!!

    /** Opens the drawer from the map's menu button and returns it. */
    fun drawer(activity: HomeActivity): View {
        val layout = activity.findViewById<DrawerLayout>(R.id.drawer)
        activity.findViewById<View>(R.id.menu).performClick()
        // Robolectric draws no frames on its own, and the drawer slides open as frames are drawn.
        AppHost.settle {
            activity.window.decorView.draw(Canvas())
            layout.isDrawerOpen(GravityCompat.START)
        }
        return activity.findViewById(R.id.navigation_container)
    }

    /** The drawer's log in, then the pre-login screen's sign in. */
    fun openLogin(activity: HomeActivity) {
        drawer(activity).findViewById<View>(R.id.join).performClick()
        AppHost.settle { AppHost.controllers(AppDirector.contentRouter).last() is PreLoginView }
        screen().findViewById<View>(R.id.signInBtn).performClick()
        AppHost.settle { AppHost.controllers(AppDirector.contentRouter).last() is LoginView }
    }

    /** Types the [email] and [password] into the login screen on top and taps Log in. */
    fun logIn(password: String = PASSWORD, fingerprint: Boolean = false, email: String = EMAIL) {
        val login = screen()
        login.findViewById<EditText>(R.id.userInput).setText(email)
        login.findViewById<EditText>(R.id.pwdInput).setText(password)
        login.findViewById<CompoundButton>(R.id.toggle).isChecked = fingerprint
        AppHost.settle { login.findViewById<View>(R.id.loginBtn).isEnabled }
        login.findViewById<View>(R.id.loginBtn).performClick()
    }

    /** A card and its billing address, as the payment form's fields take them. */
    val CARD = arrayOf(R.id.ccInput to "4242424242424242", R.id.expiryDateInput to "12/30", R.id.secureCodeInput to "123")
    val BILLING = arrayOf(R.id.addressInput1 to "400 Broad St", R.id.cityInput to "Seattle", R.id.stateInput to "WA", R.id.zipInput to "98109")

    /** Types the [fields] of the payment form on top and taps Next once it is enabled. */
    fun fill(vararg fields: Pair<Int, String>) {
        val pay = screen()
        fields.forEach { (id, text) -> pay.findViewById<EditText>(id).setText(text) }
        val next = pay.findViewById<View>(R.id.nextBtn)
        AppHost.settle { next.isEnabled }
        next.performClick()
    }

    fun billingShown() = AppHost.settle { screen().findViewById<View>(R.id.billingDetailsContainer).isShown }

    /** The payment form on top: the [card], then once its billing step shows, the [billing] address. */
    fun enterCard(card: Array<Pair<Int, String>> = CARD, billing: Array<Pair<Int, String>> = BILLING) {
        fill(*card)
        billingShown()
        fill(*billing)
    }

    /** Drags the slider of the swipe button [id] on screen to its right or left end and lets go. */
    fun swipe(id: Int, right: Boolean) {
        val button = screen().findViewById<View>(id)
        val slider = button.findViewById<View>(R.id.slider)
        val from = slider.x + slider.width / 2f
        val to = if (right) button.width - slider.width * 0.75f else slider.width * 0.5f
        val y = button.height / 2f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float) = button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, from)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, from + (to - from) * step / 10)
        send(MotionEvent.ACTION_UP, to)
    }

    /**
     * Once the map tells the walk to the nearest car, taps Drive, closes the drive tour that
     * comes the first time, and waits for that car's details.
     */
    fun openNearestCar() {
        val top = { AppHost.controllers(AppDirector.contentRouter).last() }
        assertTrue(AppHost.settle { screen().findViewById<TextView>(R.id.driveFooter).text.matches(Regex("\\d+ min walk")) })
        screen().findViewById<View>(R.id.driveBackground).performClick()
        assertTrue(AppHost.settle { top() is DriveFTUEView })
        screen().findViewById<View>(R.id.closeBtn).performClick()
        // Logged out, the tour closes onto the map; logged in, onto the car.
        if (AppHost.settle(2) { top() is MapView }) screen().findViewById<View>(R.id.driveBackground).performClick()
        assertTrue(AppHost.settle { top() is DriveView })
    }
}

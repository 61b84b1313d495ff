package com.dorbetix.dorbetix

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.ui.login.LoginView
import com.dorbetix.dorbetix.ui.login.PreLoginView
import com.dorbetix.dorbetix.ui.login.ResetPasswordView
import com.dorbetix.dorbetix.ui.registration.AccountCreationView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.host.HostKeyStore
import com.dorbetix.host.Member
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    private val member get() = AppHost.server.state.customers.values.first { it.email == Member.EMAIL }

    /** A reset gives the member a new password: the next test finds the seeded one again. */
    @After
    fun seededPassword() {
        member.password = Member.PASSWORD
    }

    private fun top() = AppHost.controllers(AppDirector.contentRouter).last()

    private fun loggedIn() = AppDirector.provider.authModel().isLoggedIn()

    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { AppHost.texts(it.window!!.decorView) }.orEmpty()

    /** The member resets the password from another device: the server revokes the app's tokens. */
    private fun resetElsewhere() {
        val call = URL(AppHost.server.baseUrl + "v0/accounts/actions/reset_password").openConnection() as HttpURLConnection
        call.requestMethod = "POST"
        call.doOutput = true
        call.setRequestProperty("Content-Type", "application/json")
        call.outputStream.use { it.write("""{"phone_number":"${Member.PHONE}"}""".toByteArray()) }
        assertEquals(204, call.responseCode)
    }

    /** The drawer's log in opens the pre-login screen; sign in leads to login, join to registration. */
    @Test
    fun preLoginLeadsToSignInOrJoin() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Member.home().get()
        Member.drawer(activity).findViewById<View>(R.id.join).performClick()
        assertTrue(AppHost.settle { top() is PreLoginView })
        assertEquals(listOf("Join", "Sign in"), AppHost.texts(Member.screen()))

        // Joining needs the location: without it the app asks for it and registration waits.
        Member.screen().findViewById<View>(R.id.joinBtn).performClick()
        assertTrue(AppHost.settle { dialogTexts().isNotEmpty() })
        assertFalse(AppDirector.workflowExists(WorkflowKey.REGISTRATION))
        ShadowDialog.getLatestDialog().dismiss()

        Member.screen().findViewById<View>(R.id.signInBtn).performClick()
        assertTrue(AppHost.settle { top() is LoginView })
        Member.screen().findViewById<View>(R.id.backBtn).performClick()
        assertTrue(AppHost.settle { top() is PreLoginView })

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Member.screen().findViewById<View>(R.id.joinBtn).performClick()
        assertTrue(AppHost.settle { top() is AccountCreationView })
    }

    /** The seeded member logs in; the profile loads and the drawer shows the member's name. */
    @Test
    fun logsInWithEmailAndPassword() {
        val activity = Member.home().get()
        Member.openLogin(activity)
        Member.logIn()
        assertTrue(AppHost.settle { top() !is LoginView && !AppDirector.workflowExists(WorkflowKey.LOGIN) })
        assertTrue(loggedIn())
        val drawer = Member.drawer(activity)
        assertTrue(AppHost.settle { drawer.findViewById<TextView>(R.id.user).text == Member.FIRST_NAME })
        assertEquals(View.GONE, drawer.findViewById<View>(R.id.join).visibility)
    }

    /** Login's refusals: an empty password can't be sent, a bad email is flagged, a wrong password is told. */
    @Test
    fun refusesEmptyFieldsAndWrongPassword() {
        val activity = Member.home().get()
        Member.openLogin(activity)
        val login = Member.screen()
        login.findViewById<EditText>(R.id.userInput).setText(Member.EMAIL)
        login.findViewById<EditText>(R.id.pwdInput).setText(Member.PASSWORD)
        assertTrue(login.findViewById<View>(R.id.loginBtn).isEnabled)
        login.findViewById<EditText>(R.id.pwdInput).setText("")
        assertFalse(login.findViewById<View>(R.id.loginBtn).isEnabled)

        login.findViewById<EditText>(R.id.userInput).setText("member@")
        login.findViewById<EditText>(R.id.userInput).onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertTrue(AppHost.settle { login.findViewById<View>(R.id.emailError).visibility == View.VISIBLE })

        Member.logIn("wrong password")
        val error = login.findViewById<TextView>(R.id.loginError)
        assertTrue(AppHost.settle { error.visibility == View.VISIBLE })
        assertEquals(activity.getString(R.string.login_error_first_attempt), error.text.toString())
        assertTrue(top() is LoginView)
        assertFalse(loggedIn())
    }

    /** Login by fingerprint: the password kept at the last login is unlocked by a scan. */
    @Test
    fun logsInByFingerprint() {
        HostKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val sensor = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        val controller = Member.home()
        Member.openLogin(controller.get())
        Member.logIn(fingerprint = true)
        assertTrue(AppHost.settle { loggedIn() && !AppDirector.workflowExists(WorkflowKey.LOGIN) })

        // The session ends on the server while the password stays: the app asks to log in again.
        resetElsewhere()
        member.password = Member.PASSWORD
        controller.pause().resume()
        assertTrue(AppHost.settle { top() is LoginView })
        sensor.authenticationSucceeds()
        assertTrue(AppHost.settle { loggedIn() && !AppDirector.workflowExists(WorkflowKey.LOGIN) })
    }

    /** The reset request reaches the server, which texts the member, and the app says so. */
    @Test
    fun resetsThePassword() {
        val activity = Member.home().get()
        Member.openLogin(activity)
        Member.screen().findViewById<View>(R.id.resetPwdTxt).performClick()
        assertTrue(AppHost.settle { top() is ResetPasswordView })
        val reset = Member.screen()

        reset.findViewById<EditText>(R.id.phoneTxt).setText("2065550199")
        reset.findViewById<View>(R.id.sendBtn).performClick()
        assertTrue(AppHost.settle { reset.findViewById<TextView>(R.id.errorTxt).text == activity.getString(R.string.reset_password_bad_phone) })

        reset.findViewById<EditText>(R.id.phoneTxt).setText(Member.PHONE)
        val sent = AppHost.server.state.outbox.size
        reset.findViewById<View>(R.id.sendBtn).performClick()
        assertTrue(AppHost.settle { dialogTexts().isNotEmpty() })
        assertEquals(activity.getString(R.string.account_password_reset_header), dialogTexts().first())
        assertTrue(AppHost.server.state.outbox.drop(sent).single().text.contains(member.password))
    }

    /** The server rejects the token; the app asks to log in again, then goes on. */
    @Test
    fun logsInAgainWhenTheTokenIsRejected() {
        val controller = Member.home()
        Member.openLogin(controller.get())
        val grants = AppHost.server.state.refreshGrants
        Member.logIn()
        assertTrue(AppHost.settle { loggedIn() && !AppDirector.workflowExists(WorkflowKey.LOGIN) })
        // Back on the map, the app renews its new token; a reset made elsewhere comes after that.
        assertTrue(AppHost.settle { AppHost.server.state.refreshGrants > grants })

        resetElsewhere()
        controller.pause().resume()
        assertTrue(AppHost.settle { top() is LoginView && dialogTexts().isNotEmpty() })
        assertFalse(loggedIn())
        assertEquals(controller.get().getString(R.string.login_password_changed_title), dialogTexts().first())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogAction).performClick()

        Member.logIn(member.password)
        assertTrue(AppHost.settle { loggedIn() && !AppDirector.workflowExists(WorkflowKey.LOGIN) })
        val drawer = Member.drawer(controller.get())
        assertTrue(AppHost.settle { drawer.findViewById<TextView>(R.id.user).text == Member.FIRST_NAME })
    }

    /** On the login screen that a rejected token opens, "forgot password" still opens the reset. */
    @Test
    fun resetsThePasswordWhenTheTokenIsRejected() {
        val controller = Member.home()
        Member.openLogin(controller.get())
        val grants = AppHost.server.state.refreshGrants
        Member.logIn()
        assertTrue(AppHost.settle { AppHost.server.state.refreshGrants > grants })
        resetElsewhere()
        controller.pause().resume()
        assertTrue(AppHost.settle { top() is LoginView && dialogTexts().isNotEmpty() })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogAction).performClick()

        Member.screen().findViewById<View>(R.id.resetPwdTxt).performClick()
        assertTrue(AppHost.settle { top() is ResetPasswordView })
    }
}

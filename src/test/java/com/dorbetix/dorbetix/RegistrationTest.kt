package com.dorbetix.dorbetix

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.dorbetix.dorbetix.activities.HomeActivity
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.ui.login.PreLoginView
import com.dorbetix.dorbetix.ui.main.newmap.MapView
import com.dorbetix.dorbetix.ui.main.onboarding.OnboardingView
import com.dorbetix.dorbetix.ui.registration.AccountCreationView
import com.dorbetix.dorbetix.ui.registration.CompletionView
import com.dorbetix.dorbetix.ui.registration.MembershipAgreementView
import com.dorbetix.dorbetix.ui.registration.PaymentIntroView
import com.dorbetix.dorbetix.ui.registration.PaymentVerificationView
import com.dorbetix.dorbetix.ui.registration.PinVerificationView
import com.dorbetix.dorbetix.ui.registration.RideOnlySummaryView
import com.dorbetix.dorbetix.ui.registration.RideOnlyView
import com.dorbetix.dorbetix.ui.registration.SummaryView
import com.dorbetix.dorbetix.ui.registration.driver.LicenseLandingView
import com.dorbetix.dorbetix.ui.registration.driver.MailingAddressView
import com.dorbetix.dorbetix.ui.registration.driver.PinCreationView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.host.HostStripe
import com.dorbetix.host.Member
import com.dorbetix.stubs.server.Customer
import com.jumio.nv.NetverifyScanActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RegistrationTest : AppTest() {
    private val server get() = AppHost.server.state

    /** A new user's email and phone: each test signs up someone the server doesn't hold yet. */
    private val number = ++count
    private val email = "new$number@dorbetix.test"
    private val phone = "206555" + (3000 + number)
    private val customer: Customer get() = server.customers.values.single { it.email == email }

    private val seedFees = server.registrationFees.deepCopy()

    @After
    fun refuseCards() = HostStripe.refuse()

    @After
    fun seededFees() = seedFees.entrySet().forEach { (service, fee) -> server.registrationFees.add(service, fee) }

    private fun top() = AppHost.controllers(AppDirector.contentRouter).last()

    private fun field(id: Int) = Member.screen().findViewById<EditText>(id)

    private fun text(id: Int) = Member.screen().findViewById<TextView>(id)

    private fun tap(id: Int) = Member.screen().findViewById<View>(id).performClick()

    /** Whether Next is enabled once a frame has passed and the views took the presenter's word. */
    private fun nextEnabled(): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return Member.screen().findViewById<View>(R.id.nextBtn).isEnabled
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun dialogTexts() = dialog()?.let { AppHost.texts(it.window!!.decorView) }.orEmpty()

    private fun lastCode() = server.outbox.last { it.to == customer.phone }.text.takeLast(3)

    /** From the map: the drawer's Join, then Join on the pre-login screen, to account creation. */
    private fun openJoin(): HomeActivity {
        val activity = Member.home().get()
        Member.drawer(activity).findViewById<View>(R.id.join).performClick()
        assertTrue(AppHost.settle { top() is PreLoginView })
        tap(R.id.joinBtn)
        assertTrue(AppHost.settle { top() is AccountCreationView })
        return activity
    }

    /** Account creation's steps: name, email twice and password; leaves the phone step open. */
    private fun fillAccount() {
        tap(R.id.nextBtn)
        field(R.id.firstNameInput).setText("Sam")
        field(R.id.lastNameInput).setText("Newcomer")
        tap(R.id.nextBtn)
        field(R.id.emailInput).setText(email)
        field(R.id.reentryInput).setText(email)
        field(R.id.pwdInput).setText("Passw0rd!")
        assertTrue(nextEnabled())
        tap(R.id.nextBtn)
        assertTrue(AppHost.settle { field(R.id.phoneInput).isShown })
    }

    /** A new user signs up: the account is made and the phone verified. */
    private fun signUp(): HomeActivity {
        val activity = openJoin()
        fillAccount()
        field(R.id.phoneInput).setText(phone)
        tap(R.id.nextBtn)
        assertTrue(AppHost.settle { top() is PinVerificationView })
        field(R.id.pin).setText(lastCode())
        assertTrue(AppHost.settle { top() is PaymentIntroView })
        return activity
    }

    /** Payment: the card and its billing address, then Next. */
    private fun enterCard() {
        tap(R.id.next)
        assertTrue(AppHost.settle { top() is PaymentVerificationView })
        Member.enterCard()
    }

    /** Sign-up payment with a paying card: on to the choice of ride only or drive and ride. */
    private fun pay() {
        HostStripe.pay()
        enterCard()
        assertTrue(AppHost.settle { top() is RideOnlyView })
    }

    /** Account creation from the onboarding's sign up: a new user's details make an account on the server, which texts a code to the phone. */
    @Test
    fun createsAnAccount() {
        AppHost.launch()
        assertTrue(AppHost.settle { top() is OnboardingView })
        tap(R.id.signUpBtn)
        assertTrue(AppHost.settle { top() is AccountCreationView })
        fillAccount()
        field(R.id.phoneInput).setText(phone)
        tap(R.id.nextBtn)
        assertTrue(AppHost.settle { top() is PinVerificationView })
        assertEquals("Sam", customer.firstName)
        assertEquals("Passw0rd!", customer.password)
        assertEquals(customer.phone, server.outbox.last().to)
        assertTrue(AppDirector.provider.authModel().isLoggedIn())
    }

    /** Account creation's refusals: no name, a malformed email, a weak password or a short phone can't go on; a taken email is told. */
    @Test
    fun refusesBadFieldsAndATakenEmail() {
        openJoin()
        tap(R.id.nextBtn)
        field(R.id.lastNameInput).setText("Newcomer")
        assertFalse(nextEnabled())
        field(R.id.firstNameInput).setText("Sam")
        assertTrue(nextEnabled())
        tap(R.id.nextBtn)

        field(R.id.emailInput).setText("sam@")
        field(R.id.emailInput).onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertTrue(AppHost.settle { text(R.id.emailError).isShown })
        assertFalse(Member.screen().findViewById<View>(R.id.reentryLayout).isShown)
        field(R.id.emailInput).setText(Member.EMAIL)
        field(R.id.reentryInput).setText(Member.EMAIL)
        field(R.id.pwdInput).setText("password")
        assertFalse(nextEnabled())
        field(R.id.pwdInput).setText("Passw0rd!")
        assertTrue(nextEnabled())
        tap(R.id.nextBtn)

        field(R.id.phoneInput).setText("206555")
        assertFalse(nextEnabled())
        field(R.id.phoneInput).setText(phone)
        tap(R.id.nextBtn)
        assertTrue(AppHost.settle { dialogTexts().isNotEmpty() })
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.registration_email_already_exists_header_label), dialogTexts().first())
        assertTrue(server.customers.values.none { it.phone.filter(Char::isDigit).endsWith(phone) })

        // Go back: the email step again, to use another address.
        dialog()!!.findViewById<View>(R.id.dialogNegative).performClick()
        assertTrue(AppHost.settle { field(R.id.emailInput).isShown })
    }

    /** An email with a hyphen and a subdomain is taken as valid: the re-entry box opens. */
    @Test
    fun takesAHyphenatedEmailOnASubdomain() {
        openJoin()
        tap(R.id.nextBtn)
        field(R.id.firstNameInput).setText("Sam")
        field(R.id.lastNameInput).setText("Newcomer")
        tap(R.id.nextBtn)
        field(R.id.emailInput).setText("sam-lee$number@mail.dorbetix.test")
        assertTrue(AppHost.settle { Member.screen().findViewById<View>(R.id.reentryLayout).isShown })
    }

    /** A wrong code is refused, resend texts a new one, and the right code goes on to payment. */
    @Test
    fun verifiesThePhone() {
        openJoin()
        fillAccount()
        field(R.id.phoneInput).setText(phone)
        tap(R.id.nextBtn)
        assertTrue(AppHost.settle { top() is PinVerificationView })
        val first = lastCode()

        field(R.id.pin).setText(if (first == "999") "998" else "999")
        assertTrue(AppHost.settle { text(R.id.pinError).isShown })
        assertFalse(customer.phoneVerified)

        val sent = server.outbox.size
        tap(R.id.resendCode)
        assertTrue(AppHost.settle { server.outbox.size > sent })
        field(R.id.pin).setText(lastCode())
        assertTrue(AppHost.settle { top() is PaymentIntroView })
        assertTrue(customer.phoneVerified)
    }

    /** An unknown promo code is refused and a seeded one applied; the card is refused until paid, then stored. */
    @Test
    fun paysWithAPromoCode() {
        signUp()
        tap(R.id.promo)
        assertTrue(AppHost.settle { dialog() != null })
        val promo = dialog()!!
        promo.findViewById<EditText>(R.id.dialogInput).setText("NOSUCHCODE")
        promo.findViewById<View>(R.id.dialogAction).performClick()
        val refused = RuntimeEnvironment.getApplication().getString(R.string.promo_code_error)
        assertTrue(AppHost.settle { promo.findViewById<TextView>(R.id.dialogError).text == refused })
        promo.findViewById<EditText>(R.id.dialogInput).setText("WELCOME10")
        promo.findViewById<View>(R.id.dialogAction).performClick()
        assertTrue(AppHost.settle { !promo.isShowing })
        assertEquals(listOf("WELCOME10"), customer.credits.map { it.code })

        enterCard()
        assertTrue(AppHost.settle { dialogTexts().isNotEmpty() })
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.registration_payment_error), dialogTexts().first())
        assertTrue(customer.cards.isEmpty())
        dialog()!!.findViewById<View>(R.id.dialogPositive).performClick()

        HostStripe.pay()
        tap(R.id.nextBtn)
        assertTrue(AppHost.settle { Member.screen().findViewById<View>(R.id.billingDetailsContainer).isShown })
        tap(R.id.nextBtn)
        assertTrue(AppHost.settle { top() is RideOnlyView })
        assertEquals("4242", customer.cards.single().last4)
    }

    /** Sign-up payment without a card: save and exit at the payment intro; the new member is on the map, logged in. */
    @Test
    fun leavesWithoutACard() {
        signUp()
        tap(R.id.close)
        assertTrue(AppHost.settle { dialog() != null })
        dialog()!!.findViewById<View>(R.id.dialogNegative).performClick()
        assertTrue(AppHost.settle { top() is MapView && !AppDirector.workflowExists(WorkflowKey.REGISTRATION) })
        assertTrue(AppDirector.provider.authModel().isLoggedIn())
    }

    /** Ride only, the agreement, the summary, completion: logged in on the map, the choices on the server. */
    @Test
    fun registersToRide() {
        signUp()
        pay()
        tap(R.id.finishBtn)
        assertTrue(AppHost.settle { top() is MembershipAgreementView })
        assertFalse(Member.screen().findViewById<View>(R.id.agreeBtn).isEnabled)
        Member.screen().findViewById<CompoundButton>(R.id.agreementCheck).isChecked = true
        tap(R.id.agreeBtn)
        assertTrue(AppHost.settle { top() is RideOnlySummaryView })
        tap(R.id.confirmBtn)
        assertTrue(AppHost.settle { top() is CompletionView })
        tap(R.id.submitBtn)
        assertTrue(AppHost.settle { top() is MapView && !AppDirector.workflowExists(WorkflowKey.REGISTRATION) })
        assertTrue(AppDirector.provider.authModel().isLoggedIn())
        assertEquals(server.setting("termsOfServiceVersion").asInt, customer.tosVersion)
        assertTrue(customer.phoneVerified && customer.cards.isNotEmpty())
        assertNull(customer.license)
    }

    /** Save and exit from the agreement's close dialog leaves sign-up for the map. */
    @Test
    fun leavesAtTheAgreement() {
        signUp()
        pay()
        tap(R.id.finishBtn)
        assertTrue(AppHost.settle { top() is MembershipAgreementView })
        tap(R.id.closeBtn)
        assertTrue(AppHost.settle { dialog() != null })
        dialog()!!.findViewById<View>(R.id.dialogNegative).performClick()
        assertTrue(AppHost.settle { top() is MapView && !AppDirector.workflowExists(WorkflowKey.REGISTRATION) })
    }

    /**
     * Drive and ride; the licence through the scan screen, PIN, agreement, the server's fee
     * and address: the member may hold a car.
     */
    @Test
    fun becomesADriver() {
        seedFees.keySet().forEach { server.registrationFees.addProperty(it, 25.0) }
        val activity = signUp()
        pay()
        tap(R.id.gotoLicenseBtn)
        assertTrue(AppHost.settle { top() is LicenseLandingView })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        tap(R.id.allowChk)
        tap(R.id.sendBtn)
        scanLicence(activity)
        assertTrue(AppHost.settle { top() is PinCreationView })
        assertEquals("D1234567", customer.license!!.number)

        field(R.id.pin).setText("4321")
        tap(R.id.sendBtn)
        assertTrue(AppHost.settle { top() is MembershipAgreementView })
        assertEquals("4321", customer.pin)
        Member.screen().findViewById<CompoundButton>(R.id.agreementCheck).isChecked = true
        tap(R.id.agreeBtn)
        assertTrue(AppHost.settle { top() is SummaryView })
        assertTrue(AppHost.settle { text(R.id.feeValue).text == "25.00" && text(R.id.dueValue).text == "25.00" })

        tap(R.id.linkActionBtn)
        assertTrue(AppHost.settle { top() is MailingAddressView })
        field(R.id.addressInput1).setText("85 Pike St")
        field(R.id.cityInput).setText("Seattle")
        field(R.id.stateInput).setText("WA")
        field(R.id.zipInput).setText("98101")
        tap(R.id.confirmBtn)
        assertTrue(AppHost.settle { top() is SummaryView })
        assertTrue(customer.mailingAddress!!.contains("85 Pike St"))
        assertTrue(AppHost.settle { text(R.id.addressTxt).text.contains("85 Pike St") })

        // The fee is billed to the stored card: refused while the member has no valid card.
        val card = synchronized(server) { customer.cards.removeAt(0) }
        tap(R.id.confirmBtn)
        assertTrue(AppHost.settle { ShadowLog.getLogsForTag("SummaryPresenter").any { it.throwable.message!!.contains("card") } })
        assertTrue(AppHost.settle { top() is SummaryView && text(R.id.confirmBtn).isShown })
        assertFalse(customer.registrationFeeCharged)
        synchronized(server) { customer.cards += card }
        tap(R.id.confirmBtn)
        assertTrue(AppHost.settle { top() is CompletionView })
        assertTrue(customer.registrationFeeCharged)
        assertTrue(server.outbox.last { it.to == customer.email }.text.startsWith("Registration fee of $25.00 charged"))
        assertEquals(activity.getString(R.string.registration_congrats_label), text(R.id.header).text.toString())
        tap(R.id.submitBtn)
        assertTrue(AppHost.settle { top() is MapView && !AppDirector.workflowExists(WorkflowKey.DRIVER_REGISTRATION) })
        assertNull(server.canReserve(customer))
        assertTrue(AppDirector.provider.customerProfile().customerProfile.canReserve)
    }

    /** The Jumio stand-in's scan screen, filled in as the user reads the licence; its result goes back to the app. */
    private fun scanLicence(home: HomeActivity) {
        val started = shadowOf(home).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(NetverifyScanActivity::class.java, started.intent).setup().get()
        val form = scan.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val fields = (0 until form.childCount).map { form.getChildAt(it) }.filterIsInstance<EditText>()
        listOf("D1234567", "wa", "1990-01-31", "2031-01-31").forEachIndexed { i, value -> fields[i].setText(value) }
        (0 until form.childCount).map { form.getChildAt(it) }.last().performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        shadowOf(home).receiveResult(started.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
    }

    companion object {
        private var count = 0
    }
}

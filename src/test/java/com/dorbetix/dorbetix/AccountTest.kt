/*
 * Drives the account pages through the UI under Robolectric and checks each screen against the
 * server's state in AppHost.server. The private helpers chain: open calls logIn and then pick, and
 * pick waits for the PROFILE_MANAGEMENT workflow and a top controller with a view before it
 * returns Member.screen(). To visit a second page, a test taps back, waits for that workflow to
 * end, then calls pick again. What a test changed on the server is undone after each test.
 */
package com.dorbetix.dorbetix

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbetix.dorbetix.activities.HomeActivity
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.ui.navigation.licenses.LicenseView
import com.dorbetix.dorbetix.ui.profile.AboutView
import com.dorbetix.dorbetix.ui.profile.FreeTripTermsView
import com.dorbetix.dorbetix.ui.profile.FreeTripView
import com.dorbetix.dorbetix.ui.profile.HelpView
import com.dorbetix.dorbetix.ui.profile.MyAccountView
import com.dorbetix.dorbetix.ui.profile.MyTripsView
import com.dorbetix.dorbetix.ui.profile.ReceiptView
import com.dorbetix.dorbetix.ui.profile.SettingsView
import com.dorbetix.dorbetix.ui.registration.PaymentVerificationView
import com.dorbetix.dorbetix.ui.registration.PromoCodeView
import com.dorbetix.dorbetix.ui.shared.SavedAddressView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.host.HostStripe
import com.dorbetix.host.Member
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * A getter, so each use searches the server's customers again and sees what a test changed;
     * first throws if no customer has Member.EMAIL.
     */
    private val member get() = AppHost.server.state.customers.values.first { it.email == Member.EMAIL }

    /**
     * Set only by logIn; reading it in a test that has not logged in throws.
     */
    private lateinit var activity: HomeActivity

    /** What a test changed on the server goes back to the seed's: credits, cards, addresses, password. */
    @After
    fun seededMember() {
        member.credits.clear()
        member.usedPromoCodes.clear()
        // Keeps only the member's first card, dropping any card that changesTheCard added; first
        // throws if the member has no card.
        member.cards.retainAll(listOf(member.cards.first()))
        // Drops the work address that showsTheAccountAndSavesAnAddress saves; it does nothing when
        // none was saved.
        member.addresses.remove("work")
        member.password = Member.PASSWORD
        // changesTheCard switches HostStripe to pay, and later tests expect the first card entry
        // to be refused again.
        HostStripe.refuse()
    }

    private fun top() = AppHost.controllers(AppDirector.contentRouter).last()

    /**
     * Empty when no dialog was shown or the latest one was dismissed, so settling on isNotEmpty
     * waits for a dialog that is showing now.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { AppHost.texts(it.window!!.decorView) }.orEmpty()

    /**
     * Depth first, each view before its children: a group holding a and b, where b holds c, gives
     * [group, a, b, c].
     */
    private fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Logs [email] in and picks the drawer's [item]; returns the screen that it opens. */
    private fun open(item: Int, email: String = Member.EMAIL): View {
        logIn(email)
        return pick(item)
    }

    private fun logIn(email: String = Member.EMAIL) {
        activity = Member.home().get()
        Member.openLogin(activity)
        Member.logIn(email = email)
        // Waits for both conditions: the drawer is used next, so the login workflow must also be
        // gone, not just the session started.
        assertTrue(AppHost.settle { AppDirector.provider.authModel().isLoggedIn() && !AppDirector.workflowExists(WorkflowKey.LOGIN) })
    }

    /** Picks the drawer's [item]; returns the screen on top once the account pages have it. */
    private fun pick(item: Int): View {
        val drawer = Member.drawer(activity)
        assertTrue(AppHost.settle { drawer.findViewById<View>(item).isShown })
        drawer.findViewById<View>(item).performClick()
        // The workflow check matters after a back tap: callers wait for PROFILE_MANAGEMENT to end
        // first, so this passes only once the newly picked page has opened it and has a view.
        assertTrue(AppHost.settle { AppDirector.workflowExists(WorkflowKey.PROFILE_MANAGEMENT) && top().view != null })
        return Member.screen()
    }

    /** Opens the promos; the balance that the server gives comes first (hidden while the member has no credits). */
    private fun openPromos(): View {
        val promos = open(R.id.promos)
        assertTrue(top() is PromoCodeView)
        // A non-empty balance shows that the server has answered before a code is entered.
        assertTrue(AppHost.settle { text(promos, R.id.balanceAmount).isNotEmpty() })
        return promos
    }

    private fun enterPromo(screen: View, code: String) {
        // Types the code and taps go without waiting; callers settle on the outcome.
        screen.findViewById<EditText>(R.id.promoInput).setText(code)
        screen.findViewById<View>(R.id.goBtn).performClick()
    }

    /**
     * A seed code adds its credit once, though typed in lower case; the server gives the
     * balance back the next time.
     */
    @Test
    fun appliesAPromoCode() {
        val promos = openPromos()
        enterPromo(promos, "welcome10")
        assertTrue(AppHost.settle { dialogTexts().isNotEmpty() })
        assertEquals(activity.getString(R.string.promo_success_modal_header), dialogTexts().first())
        // The first three texts in view order: the button, the $10.00 credit added once, and the
        // code in upper case.
        assertTrue(AppHost.settle { AppHost.texts(promos).take(3) == listOf("Go", "$10.00", "WELCOME10") })
        // Dismissed so that later dialogTexts calls do not see this dialog.
        ShadowDialog.getLatestDialog().dismiss()

        promos.findViewById<View>(R.id.backBtn).performClick()
        // pick waits for this workflow, so it must end first, or pick would pass on the page being
        // left.
        assertTrue(AppHost.settle { !AppDirector.workflowExists(WorkflowKey.PROFILE_MANAGEMENT) })
        val again = pick(R.id.promos)
        // A freshly loaded page still shows $10.00, so the credit is held on the server, not only
        // on the old screen.
        assertTrue(AppHost.settle { AppHost.texts(again).take(3) == listOf("Go", "$10.00", "WELCOME10") })
    }

    /** An unknown promo code adds nothing and the app says so. */
    @Test
    fun refusesAnUnknownPromoCode() {
        val promos = openPromos()
        enterPromo(promos, "NOSUCHCODE")
        val error = promos.findViewById<TextView>(R.id.errorTxt)
        assertTrue(AppHost.settle { error.isShown && error.text == activity.getString(R.string.promo_code_error3) })
        assertTrue(member.credits.isEmpty())
    }

    /** The member's drive and ride from the server, newest first; a receipt opens and is emailed. */
    @Test
    fun showsTripHistoryAndReceipts() {
        val trips = open(R.id.myTrip)
        assertTrue(top() is MyTripsView)
        val list = trips.findViewById<RecyclerView>(R.id.tripList)
        // childCount counts the rows laid out, here the seed's two trips.
        assertTrue(AppHost.settle { list.childCount == 2 })
        // The seed's drive ended two days ago, its ride five: the drive comes first.
        assertEquals(listOf("$14.63", "$7.00"), (0 until 2).map { text(list.getChildAt(it), R.id.cost) })

        // Row 1 is the older $7.00 ride, given the order checked above.
        list.getChildAt(1).performClick()
        assertTrue(AppHost.settle { top() is ReceiptView })
        val receipt = Member.screen()
        assertTrue(AppHost.settle { text(receipt, R.id.totalValue) == "$7.00" })
        assertEquals("Jordan Lee", text(receipt, R.id.driverName))
        // The outbox size before the tap; drop(sent).single() below then requires exactly one new
        // message.
        val sent = AppHost.server.state.outbox.size
        receipt.findViewById<View>(R.id.receipt).performClick()
        assertTrue(AppHost.settle { dialogTexts().isNotEmpty() })
        assertEquals(activity.getString(R.string.trip_receipt_email_dialog_sent), dialogTexts().first())
        val mail = AppHost.server.state.outbox.drop(sent).single()
        assertEquals(Member.EMAIL, mail.to)
        assertTrue(mail.text.startsWith("Receipt for ride"))
    }

    /** Trip history and free trips for a member with no trips yet: the history says so, and free trips ask for a first drive. */
    @Test
    fun newMemberHasNoTripsYet() {
        // Logs in a second email that has no trips, instead of the seeded member.
        val trips = open(R.id.myTrip, "newcomer@dorbetix.test")
        assertTrue(AppHost.settle { AppHost.texts(trips).contains(activity.getString(R.string.my_trip_no_drive)) })
        trips.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(AppHost.settle { !AppDirector.workflowExists(WorkflowKey.PROFILE_MANAGEMENT) })
        val free = pick(R.id.freeTrip)
        // The texts are exactly Terms and Drive here, while invitesAFriend sees Terms and Invite
        // for the seeded member.
        assertTrue(AppHost.settle { AppHost.texts(free) == listOf("Terms", "Drive") })
    }

    /**
     * After a paid drive the member may invite a friend: the share sheet sends the invite
     * text with the member's referral link to the app picked; the terms page opens.
     */
    @Test
    fun invitesAFriend() {
        val free = open(R.id.freeTrip)
        assertTrue(top() is FreeTripView)
        assertEquals(listOf("Terms", "Invite"), AppHost.texts(free))
        // A resolvable mail app for ACTION_SEND text, registered so the share sheet lists a row
        // the test can tap; its package name is how that row is found.
        val mail = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.google.android.gm"
                name = "ComposeActivity"
                applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gm" }
            }
            nonLocalizedLabel = "Mail"
        }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), mail)
        free.findViewById<View>(R.id.inviteBtn).performClick()
        assertTrue(AppHost.settle { dialogTexts().isNotEmpty() })
        assertEquals(activity.getString(R.string.invite_share_sheet_title), dialogTexts().first())
        val list = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ListView>().single()
        lateinit var row: View
        // Rows are matched by the ResolveInfo in their tag and captured through also, since the
        // list may fill after the dialog shows.
        assertTrue(AppHost.settle { views(list).firstOrNull { (it.tag as? ResolveInfo)?.activityInfo?.packageName == mail.activityInfo.packageName }?.also { row = it } != null })
        list.performItemClick(row, list.getPositionForView(row), 0)
        var sent: Intent? = null
        // nextStartedActivity removes what it returns, so the value is kept in sent the first time
        // it is non-null.
        assertTrue(AppHost.settle { shadowOf(activity).nextStartedActivity?.also { sent = it } != null })
        assertEquals(Intent.ACTION_SEND, sent!!.action)
        // The extra must hold at least two lines, the invite text and then the link; destructuring
        // throws with fewer.
        val (text, link) = sent!!.getStringExtra(Intent.EXTRA_TEXT)!!.split("\n")
        assertEquals(activity.getString(R.string.invite_try_dorbetix_text), text)
        // The link's REFERRING_USER parameter must be the member's server id.
        assertEquals(member.id, Uri.parse(link).getQueryParameter("REFERRING_USER"))

        free.findViewById<View>(R.id.terms).performClick()
        assertTrue(AppHost.settle { top() is FreeTripTermsView })
        val terms = Member.screen().findViewById<WebView>(R.id.termsView)
        assertEquals(activity.getString(R.string.invite_terms_link), shadowOf(terms).lastLoadedUrl)
    }

    /** The profile from the server; a work address saved there, and shown. */
    @Test
    fun showsTheAccountAndSavesAnAddress() {
        val account = open(R.id.myAccount)
        assertTrue(top() is MyAccountView)
        val home = account.findViewById<View>(R.id.home)
        // The seed card's last four, 4242, appear once the profile has loaded.
        assertTrue(AppHost.settle { text(account, R.id.ccNo) == activity.getString(R.string.account_payment_card, "4242") })
        // The row shows the server's address or, whichever comes last, the cached place it resolves to.
        assertTrue(AppHost.settle { text(home, R.id.body).let { it.startsWith("1000 4th Ave") || it == "Seattle Central Library" } })
        assertEquals(listOf("Robin Member", Member.EMAIL, "(206) 555-0100"), AppHost.texts(account).take(3))

        account.findViewById<View>(R.id.work).performClick()
        assertTrue(AppHost.settle { top() is SavedAddressView })
        val edit = Member.screen()
        // Typing a query starts a place search; the first result must be Pike Place Market before
        // it is tapped.
        edit.findViewById<EditText>(R.id.locationText).setText("Pike")
        val places = edit.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(AppHost.settle { places.childCount > 0 && text(places.getChildAt(0), R.id.header) == "Pike Place Market" })
        places.getChildAt(0).performClick()
        edit.findViewById<View>(R.id.save).performClick()
        // Both must hold: the account page is back on top and the server holds line1 as 85 Pike
        // St, so the save was answered.
        assertTrue(AppHost.settle { top() is MyAccountView && member.addresses["work"]?.get("line1") == "85 Pike St" })
        // The account comes back once the save has answered; the next visit shows the address.
        Member.screen().findViewById<View>(R.id.btnBack).performClick()
        assertTrue(AppHost.settle { !AppDirector.workflowExists(WorkflowKey.PROFILE_MANAGEMENT) })
        // A fresh pick builds a new page, so the address shown comes from a new load.
        val work = pick(R.id.myAccount).findViewById<View>(R.id.work)
        assertTrue(AppHost.settle { text(work, R.id.body).contains("Pike") })
    }

    /**
     * Pairs of field id to text, passed to Member.enterCard and Member.fill; the card number ends
     * in 4444, the last four checked after paying.
     */
    private val cardFields = arrayOf(R.id.nameInCardInput to "Robin Member", R.id.ccInput to "5555555555554444",
            R.id.expiryDateInput to "12/30", R.id.secureCodeInput to "123")
    private val billingFields = arrayOf(R.id.addressInput1 to "1000 4th Ave", R.id.cityInput to "Seattle",
            R.id.stateInput to "WA", R.id.zipInput to "98104")

    /** My account's cards: Stripe's stand-in refuses the card; paid (by this test alone), the new card is the member's. */
    @Test
    fun changesTheCard() {
        val account = open(R.id.myAccount)
        account.findViewById<View>(R.id.paymentLink).performClick()
        assertTrue(AppHost.settle { top() is PaymentVerificationView })
        // The first try is refused: a dialog shows and the member still has only the seed's card.
        Member.enterCard(cardFields, billingFields)
        assertTrue(AppHost.settle { dialogTexts().isNotEmpty() })
        ShadowDialog.getLatestDialog().dismiss()
        assertEquals(1, member.cards.size)

        // Paid. The form still holds what was typed; the billing step takes an edit before it goes on.
        HostStripe.pay()
        Member.fill()
        assertTrue(Member.billingShown())
        // The zip is cleared, then billingFields sets it again, since the spread pairs come after
        // the blank one; that is the edit the billing step takes.
        Member.fill(R.id.zipInput to "", *billingFields)
        assertTrue(AppHost.settle { top() is MyAccountView })
        assertEquals("4444", member.card()!!.last4)
        val ccNo = Member.screen().findViewById<TextView>(R.id.ccNo)
        assertTrue(AppHost.settle { ccNo.text == activity.getString(R.string.account_payment_card, "4444") })
    }

    /** The PIN is texted again, then the password is reset; the app says each. */
    @Test
    fun resendsThePinAndResetsThePassword() {
        val account = open(R.id.myAccount)
        val ccNo = account.findViewById<TextView>(R.id.ccNo)
        assertTrue(AppHost.settle { ccNo.text == activity.getString(R.string.account_payment_card, "4242") })
        // The outbox size before the PIN request, so the PIN text and then the reset mail can be
        // picked out by position.
        val sent = AppHost.server.state.outbox.size
        account.findViewById<View>(R.id.resendPin).performClick()
        assertTrue(AppHost.settle { dialogTexts().isNotEmpty() })
        assertEquals(activity.getString(R.string.account_pin_reset_message, "(206) 555-0100"), dialogTexts().first())
        assertEquals("Your DorbeTix PIN is 1234", AppHost.server.state.outbox.drop(sent).single().text)
        ShadowDialog.getLatestDialog().dismiss()

        account.findViewById<View>(R.id.resetPwd).performClick()
        assertTrue(AppHost.settle { dialogTexts().firstOrNull() == activity.getString(R.string.account_password_reset_header) })
        // drop(sent + 1) skips the PIN text; the one message after it must contain
        // member.password, read after the reset so it is the new value.
        assertTrue(AppHost.server.state.outbox.drop(sent + 1).single().text.contains(member.password))
    }

    /** My account's settings: the fingerprint toggle is kept across visits. */
    @Test
    fun keepsTheSettings() {
        val app = RuntimeEnvironment.getApplication()
        // The fingerprint feature, detected hardware and one enrolled fingerprint are set up
        // before login, because the settings page below must show the toggle.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val sensor = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        val account = open(R.id.myAccount)
        account.findViewById<View>(R.id.settings).performClick()
        assertTrue(AppHost.settle { top() is SettingsView })
        val toggle = Member.screen().findViewById<CompoundButton>(R.id.toggleFingerprint)
        assertTrue(AppHost.settle { toggle.isShown && !toggle.isChecked })
        // Set directly rather than clicked; the next visit checks that it was kept.
        toggle.isChecked = true
        Member.screen().findViewById<View>(R.id.backBtn).performClick()
        assertTrue(AppHost.settle { top() is MyAccountView })
        Member.screen().findViewById<View>(R.id.settings).performClick()
        assertTrue(AppHost.settle { top() is SettingsView })
        val again = Member.screen().findViewById<CompoundButton>(R.id.toggleFingerprint)
        assertTrue(AppHost.settle { again.isShown && again.isChecked })
        // Turning it off asks first.
        again.isChecked = false
        assertTrue(AppHost.settle { dialogTexts().firstOrNull() == activity.getString(R.string.settings_disable_fingerprint) })
    }

    /**
     * The drawer shows the app's version; help and about load their pages with the member's
     * token; a tel: link and the call button open the dialler.
     */
    @Test
    fun opensHelpAndAbout() {
        logIn()
        assertEquals("3.1.32", text(Member.drawer(activity), R.id.versionName))
        val help = pick(R.id.help)
        assertTrue(top() is HelpView)
        val web = help.findViewById<WebView>(R.id.web)
        assertEquals(activity.getString(R.string.help_page_url), shadowOf(web).lastLoadedUrl)
        // The token the app holds after login; both web pages must be loaded with it as the
        // Authorization header.
        val token = AppDirector.provider.customerProfile().getAuthProfile().authToken
        assertEquals(mapOf("Authorization" to token), shadowOf(web).lastAdditionalHttpHeaders)
        help.findViewById<View>(R.id.call).performClick()
        assertDialled(activity.getString(R.string.support_phone_number))
        // A minimal request for a tel: URL, handed straight to the page's WebViewClient; true
        // means the client took over the load and started the dialler.
        val tel = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("tel:+18005550100")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, tel))
        assertDialled("+18005550100")
        // Closing help ends the workflow, as pick requires before the about page is picked.
        help.findViewById<View>(R.id.close).performClick()
        assertTrue(AppHost.settle { !AppDirector.workflowExists(WorkflowKey.PROFILE_MANAGEMENT) })
        val about = pick(R.id.about)
        assertTrue(top() is AboutView)
        val aboutWeb = about.findViewById<WebView>(R.id.about_web)
        assertEquals(activity.getString(R.string.about_page_url), shadowOf(aboutWeb).lastLoadedUrl)
        assertEquals(mapOf("Authorization" to token), shadowOf(aboutWeb).lastAdditionalHttpHeaders)
    }

    /** A double tap on help opens one help page. */
    @Test
    fun doubleTapOnHelpOpensOnePage() {
        logIn()
        val help = Member.drawer(activity).findViewById<View>(R.id.help)
        assertTrue(AppHost.settle { help.isShown })
        // Two clicks before any settling, so both reach the drawer before the first has opened a
        // page.
        help.performClick()
        help.performClick()
        assertTrue(AppHost.settle { top() is HelpView })
        // Settles further after help is on top, so a late second push would have landed before the
        // count.
        AppHost.settle(2)
        assertEquals(1, AppHost.controllers(AppDirector.contentRouter).count { it is HelpView })
    }

    private fun assertDialled(number: String) {
        // Takes the next started activity, so successive calls check dials in the order they were
        // started.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:$number", intent.dataString)
    }

    /** The drawer's version opens the open-source licences; a row opens its licence. */
    @Test
    fun listsTheLicences() {
        // The drawer's version item opens the licence list through open, like any other item.
        val list = open(R.id.versionName).findViewById<RecyclerView>(R.id.recycler)
        assertTrue(top() is LicenseView)
        // More than one row must be laid out, because row 1 is the one read.
        assertTrue(AppHost.settle { list.childCount > 1 })
        val row = list.getChildAt(1)
        assertEquals(listOf("Conductor"), AppHost.texts(row))
        // Tapping the row's base shows its licence text, which then holds the Apache License
        // wording.
        row.findViewById<View>(R.id.base).performClick()
        assertTrue(AppHost.settle { row.findViewById<View>(R.id.license).isShown })
        assertTrue(text(row, R.id.license).contains("Apache License"))
    }
}

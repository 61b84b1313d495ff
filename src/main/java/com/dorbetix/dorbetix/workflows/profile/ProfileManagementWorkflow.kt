/*
 * Runs the profile area of the app as a state machine: the menu item passed in chooses the opening
 * event, and each transition or state entry pushes or pops a presenter. Presenters answer through
 * the event interfaces this class implements, and those answers become machine events or global
 * events. getPresenter returns cached lazy presenters for most screens, but builds receipt,
 * address and schedule presenters fresh from fields that must be set before their event is sent.
 * Receipt and address selections are written to the saved-state Bundle and read back when state is
 * restored.
 */
package com.dorbetix.dorbetix.workflows.profile

import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.dorbetix.arch.StateMachine
import com.dorbetix.arch.doAction
import com.dorbetix.arch.onEntry
import com.dorbetix.arch.transition
import com.dorbetix.model.business.RouteDetails
import com.dorbetix.model.business.ScheduleRide
import com.dorbetix.model.business.ScheduledRental
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.optional
import com.dorbetix.model.util.parseUtcDate
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.ui.navigation.licenses.LicensePresenter
import com.dorbetix.dorbetix.workflows.GlobalEvent
import com.dorbetix.dorbetix.workflows.HideBanner
import com.dorbetix.dorbetix.workflows.LogoutSuccess
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.ScheduleEditClose
import com.dorbetix.dorbetix.workflows.ScheduleMyTrips
import com.dorbetix.dorbetix.workflows.SpontaneousEvent
import com.dorbetix.dorbetix.workflows.Undo
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.navigation.NavMenuItem
import com.dorbetix.dorbetix.workflows.registration.PaymentEvents
import com.dorbetix.dorbetix.workflows.registration.PaymentVerificationPresenter
import com.dorbetix.dorbetix.workflows.registration.PromoCodeEvents
import com.dorbetix.dorbetix.workflows.registration.PromoCodePresenter
import com.dorbetix.dorbetix.workflows.schedule.ScheduleDetails
import com.dorbetix.dorbetix.workflows.schedule.SchedulePresenter
import com.dorbetix.dorbetix.workflows.schedule.ScheduledRentalPresenter
import com.dorbetix.dorbetix.workflows.schedule.ScheduledRidePresenter
import com.dorbetix.dorbetix.workflows.shared.SavedAddressPresenter

import io.branch.referral.Branch
import io.reactivex.subjects.BehaviorSubject

import java.util.Date

private const val STATE_RECEIPT_ID = "receipt_id"
private const val STATE_RECEIPT_IS_DRIVE = "receipt_drive"

class ProfileManagementWorkflow(
        override val provider: ModelProvider,
        private val profileItem: NavMenuItem?
) : BaseWorkflow(), PromoCodeEvents, MyTripsEvents, WebEvents, ScheduledRidePresenter.Events, SchedulePresenter.Events, MyAccountEvents, PaymentEvents, ReceiptPresenter.Events, SavedAddressPresenter.Events, FreeTripEvents, TermsEvents, LicensePresenter.Events, HelpPresenter.Events, SettingsEvents, ScheduledRentalPresenter.Events, AboutPresenter.Events {
    /**
     * Set by onReceiptClicked before the Receipt event and read with !! when the receipt presenter
     * is built, so they must be non-null whenever RECEIPT is entered.
     */
    private var receiptId: String? = null
    private var isDrive: Boolean? = null
    /**
     * getPresenter builds the address editor with addressType!!, so it must be set before the
     * EditAddress event; savedAddress may stay null.
     */
    private var addressType: AddressType? = null
    private var savedAddress: Address? = null
    /**
     * Stored by the transition actions out of MY_TRIPS and read by the presenters built for
     * EDIT_TRIP and EDIT_RENTAL; reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scheduleRide: ScheduleRide
    private lateinit var scheduledRental: ScheduledRental
    /**
     * schedulePresenter pushes values into routeDetails and time and passes these subjects on; a
     * BehaviorSubject hands its latest value to each new subscriber.
     */
    private val routeDetails: BehaviorSubject<RouteDetails> = BehaviorSubject.create<RouteDetails>()
    private val time: BehaviorSubject<Optional<Date>> = BehaviorSubject.create<Optional<Date>>()
    /**
     * Starts in START; each transition maps a current state plus an event class to a next state,
     * with doAction running on that move and onEntry running when a state is entered. For example,
     * a Receipt event in MY_TRIPS moves to RECEIPT and pushes the receipt presenter, and Undo
     * there pops back to MY_TRIPS. From every opening screen, Undo leads to FINISH.
     */
    private val machine = StateMachine(this::class.simpleName
            ?: "Anonymous", State.START,
            transition(State.START, MyTrips::class, State.MY_TRIPS).doAction { startPresenter(PresenterKey.MY_TRIP) },
            transition(State.START, Promos::class, State.PROMOS),
            transition(State.START, FreeTrip::class, State.FREE_TRIPS).doAction { startPresenter(PresenterKey.FREE_TRIP) },
            transition(State.START, About::class, State.ABOUT),
            transition(State.START, Help::class, State.HELP),
            transition(State.START, MyAccount::class, State.MY_ACCOUNT).doAction { startPresenter(PresenterKey.MY_ACCOUNT) },
            transition(State.START, Licenses::class, State.LICENSES).doAction { startPresenter(PresenterKey.LICENSE) },
            transition(State.MY_ACCOUNT, Settings::class, State.SETTINGS).doAction { startPresenter(PresenterKey.SETTINGS) },
            transition(State.SETTINGS, Undo::class, State.MY_ACCOUNT).doAction { popPresenter() },
            transition(State.LICENSES, Undo::class, State.FINISH),

            transition(State.MY_ACCOUNT, EditPayment::class, State.EDIT_PAYMENT).doAction { startPresenter(PresenterKey.PAYMENT_VERIFY) },
            transition(State.MY_ACCOUNT, EditAddress::class, State.EDIT_ADDRESS).doAction { startPresenter(PresenterKey.EDIT_ADDRESS) },

            transition(State.MY_TRIPS, ScheduleRide::class, State.EDIT_TRIP).doAction { scheduleRide = it },
            transition(State.MY_TRIPS, ScheduledRental::class, State.EDIT_RENTAL).doAction { scheduledRental = it },
            transition(State.MY_TRIPS, Receipt::class, State.RECEIPT).doAction { startPresenter(PresenterKey.RECEIPT) },
            transition(State.RECEIPT, Undo::class, State.MY_TRIPS).doAction { popPresenter() },
            transition(State.EDIT_TRIP, Undo::class, State.MY_TRIPS).doAction { popPresenter() },
            transition(State.EDIT_TRIP, Finish::class, State.FINISH).doAction { popPresenter() },
            transition(State.EDIT_RENTAL, Undo::class, State.MY_TRIPS).doAction { popPresenter() },
            transition(State.EDIT_RENTAL, Finish::class, State.FINISH).doAction { popPresenter() },
            transition(State.EDIT_PAYMENT, Undo::class, State.MY_ACCOUNT).doAction { popPresenter() },
            transition(State.FREE_TRIPS, FreeTripTerms::class, State.FREE_TRIPS_TERMS),
            transition(State.PROMOS, Undo::class, State.FINISH),
            transition(State.ABOUT, Undo::class, State.FINISH),
            transition(State.HELP, Undo::class, State.FINISH),

            transition(State.MY_ACCOUNT, Undo::class, State.FINISH),
            transition(State.MY_TRIPS, Undo::class, State.FINISH),
            transition(State.FREE_TRIPS, Undo::class, State.FINISH),
            transition(State.FREE_TRIPS_TERMS, Undo::class, State.FREE_TRIPS).doAction { popPresenter() },
            transition(State.EDIT_ADDRESS, Undo::class, State.MY_ACCOUNT).doAction { popPresenter() },

            onEntry(State.EDIT_TRIP) { startPresenter(PresenterKey.SCHEDULED_RIDE_SUMMARY) },
            onEntry(State.EDIT_RENTAL) { startPresenter(PresenterKey.SCHEDULED_RENTAL_SUMMARY) },
            onEntry(State.PROMOS) {
                startPresenter(PresenterKey.PROMOS)
                // Apply a promo code stored by a deep link once, then clear it
                val promoId: String = provider.androidModel().getDefaultSharedPreferences().getString("deeplink.promo", "")
                // getString falls back to an empty value when no deep-link promo is stored, so
                // nothing is applied in that case.
                if (promoId.isNotEmpty()) {
                    promoPresenter.setPromoId(promoId)
                    // Storing an empty value clears the pending promo, so it is applied only once.
                    provider.androidModel().getDefaultSharedPreferences().edit().putString("deeplink.promo", "").apply()
                }
            },
            onEntry(State.FREE_TRIPS_TERMS) { startPresenter(PresenterKey.FREE_TRIP_TERMS) },
            onEntry(State.ABOUT) { startPresenter(PresenterKey.ABOUT) },
            onEntry(State.HELP) { startPresenter(PresenterKey.HELP) },
            onEntry(State.FINISH) {
                // Banners hidden in start are shown again only if the user is still logged in, for
                // example not after onSignOut has logged out.
                popPresenter()
                if (provider.authModel().isLoggedIn()) {
                    provider.androidModel().showAllBannerItems()
                }
                finish()
            }
    )

    /**
     * Lazy presenters are created on first request and reused for the life of the workflow, so
     * their state survives going to a child screen and back.
     */
    private val promoPresenter by lazy {
        PromoCodePresenter(this, provider.androidModel(), provider.registrationModel())
    }

    /**
     * Referring to this presenter, even just to refresh upcoming trips, creates it on first use,
     * and creating it starts the first history and schedule requests.
     */
    private val myTripPresenter by lazy { MyTripsPresenter(this, provider.customerModel()) }

    /**
     * Test code may read this presenter; elsewhere it is treated as private.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val webPresenter by lazy {
        WebPresenter(
                provider.customerProfile(),
                provider.locationModel(),
                provider.serviceRegionModel(),
                provider.fileModel(),
                this)
    }

    private val myAccountPresenter by lazy {
        MyAccountPresenter(
                provider.customerModel(),
                provider.androidModel(),
                provider.addressModel(),
                provider.sharedModel(),
                this)
    }

    private val editPaymentPresenter by lazy {
        PaymentVerificationPresenter(
                this,
                provider.androidModel(),
                provider.registrationModel(),
                provider.customerProfile(),
                provider.analyticsModel(),
                true)
    }


    /**
     * Created once on first use and returned for the ABOUT key.
     */
    val aboutPresenter by lazy {
        AboutPresenter(
                provider.fileModel(),
                provider.customerProfile(),
                this)
    }

    private val helpPresenter by lazy {
        HelpPresenter(
                provider.androidModel(),
                provider.fileModel(),
                provider.customerProfile(),
                this)
    }

    private val freeTripPresenter by lazy { FreeTripPresenter(this, provider.customerModel()) }

    private val termsPresenter by lazy { FreeTripTermsPresenter(this) }

    private val settingsPresenter by lazy {
        SettingsPresenter(this, provider.customerModel(), provider.androidModel())
    }

    /**
     * Hands the machine to the base class, which routes event calls through it.
     */
    override val stateMachine: StateMachine<State>
        get() = machine

    /**
     * Maps the chosen menu item to its opening event; a null item or any other item sends no event
     * and leaves the machine in START. Banners are hidden in every case.
     */
    override fun start() {
        if (profileItem != null) {
            when (profileItem) {
                NavMenuItem.MY_TRIPS -> {
                    event(MyTrips)
                }
                NavMenuItem.PROMOS -> {
                    event(Promos)
                }
                NavMenuItem.ABOUT -> {
                    event(About)
                }
                NavMenuItem.HELP -> {
                    event(Help)
                }
                NavMenuItem.MY_ACCOUNT -> {
                    event(MyAccount)
                }
                NavMenuItem.FREE_TRIPS -> {
                    event(FreeTrip)
                }
                NavMenuItem.LICENSES -> {
                    event(Licenses)
                }
                else -> {}
            }
        }
        provider.androidModel().hideAllBannerItems()
    }

    override fun onGlobalEvent(globalEvent: GlobalEvent) {
        // Finish is handled only from EDIT_TRIP and EDIT_RENTAL in the transition table.
        if (globalEvent is ScheduleEditClose) {
            event(Finish)
        } else if (globalEvent is ScheduleMyTrips) {
            // Undo comes first, returning to MY_TRIPS, and then the upcoming list is fetched again
            // so the new schedule shows.
            event(Undo)
            myTripPresenter.getUpcomingSchedule()
        } else if (globalEvent is SpontaneousEvent) {
            // Leaves without going through FINISH, so banners are not shown again here.
            popAllFromWorkflow()
            finish()
        }
    }

    override fun scheduleRide() {
        event(Undo)
        // The fully qualified name picks the global event object, not the model class with the
        // same simple name.
        sendGlobalEvent(com.dorbetix.dorbetix.workflows.ScheduleRide)
    }

    override fun onScheduleRideClick(scheduleRide: ScheduleRide) {
        // The model object itself is the event: its class picks the MY_TRIPS to EDIT_TRIP
        // transition, whose action stores it.
        event(scheduleRide)
    }

    override fun onScheduledRentalClick(scheduledRental: ScheduledRental) {
        event(scheduledRental)
    }

    override fun editRide(scheduleRide: ScheduleRide) {
        // The ride is turned into ScheduleDetails with its id, route and parsed time, and another
        // workflow is started; this machine's state does not change.
        val details = ScheduleDetails(scheduleRide.id, RouteDetails(scheduleRide.srcAddress(), scheduleRide.dstAddress()), parseUtcDate(scheduleRide.scheduledTime))
        startWorkflow(WorkflowKey.SCHEDULE_RIDE, details)
    }

    override fun rideCancelled() {
        // Undo returns EDIT_TRIP to MY_TRIPS before the upcoming list is refetched.
        event(Undo)
        myTripPresenter.getUpcomingSchedule()
    }

    override fun editRoute(focusOnIdResource: Int) {
        // focusOnIdResource is not used; this only steps back.
        event(Undo)
    }

    override fun editTime() {
        event(Undo)
    }

    override fun showOnboarding() {
        provider.customerProfile().resetOnBoarding()
    }

    override fun toggleFingerprintAuth(enable: Boolean) {
        provider.customerProfile().setFingerprintUserPermission(enable)
    }

    override fun showTrips() {
    }

    override fun onSignOut() {
        // Logout success is broadcast and Undo sent only when logout returns true; otherwise the
        // screen stays where it is.
        if (provider.authModel().logout()) {
            sendGlobalEvent(LogoutSuccess)
            event(Undo)
        }
    }

    override fun onEditPayment() {
        event(EditPayment)
    }

    override fun onPaymentVerified() {
        // Hides the payment banner, returns EDIT_PAYMENT to MY_ACCOUNT, and then reloads the
        // account profile.
        sendGlobalEvent(HideBanner("update_payment"))
        event(Undo)
        myAccountPresenter.updateProfile()
    }

    override fun onReceiptClicked(id: String, isDrive: Boolean) {
        // Both fields are set before the event, because the RECEIPT transition builds its
        // presenter from them.
        this.receiptId = id
        this.isDrive = isDrive
        event(Receipt)
    }

    override fun onSavedAddressClick(addressType: AddressType, savedAddress: Address?) {
        // Set before EditAddress, because that transition builds the address presenter from these
        // fields.
        this.addressType = addressType
        this.savedAddress = savedAddress
        event(EditAddress)
    }

    override fun onSettings() {
        event(Settings)
    }

    override fun onInvite() {
        // Sets the Branch identity to the customer id before asking for a referral link built from
        // the first name and id.
        Branch.getInstance().setIdentity(provider.customerProfile().customerProfile.customerId)
        provider.androidModel()
                .generateBranchReferralLink(provider.customerProfile().customerProfile.firstName, provider.customerProfile().customerProfile.customerId)
    }

    override fun webviewComplete(){

    }

    override fun onTermsClick() {
        event(FreeTripTerms)
    }

    /**
     * A blank stored address type is skipped; a name that is not an AddressType makes valueOf
     * throw. isDrive stays null when its key is absent, which matches onSaveState writing it only
     * when it is non-null.
     */
    override fun onRestoreState(state: Bundle) {
        super.onRestoreState(state)

        state.getString(STATE_ADDRESS_TYPE)?.let {
            if (it.isNotBlank()) addressType = AddressType.valueOf(it)
        }
        savedAddress = state.getParcelable(STATE_SAVED_ADDRESS)

        receiptId = state.getString(STATE_RECEIPT_ID)
        isDrive = if (state.containsKey(STATE_RECEIPT_DRIVE)) state.getBoolean(STATE_RECEIPT_DRIVE) else null
    }

    /**
     * Saves the address and receipt selections so that the presenters built from them can be
     * rebuilt after state is restored.
     */
    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        addressType?.apply {
            outState.putString(STATE_ADDRESS_TYPE, this.name)
        }
        outState.putParcelable(STATE_SAVED_ADDRESS, savedAddress)

        outState.putString(STATE_RECEIPT_ID, receiptId)
        isDrive?.apply {
            outState.putBoolean(STATE_RECEIPT_DRIVE, this)
        }
    }

    override fun editRental(scheduledRental: ScheduledRental) {
        TODO("not implemented")
    }

    override fun rentalCanceled() {
        // Undo returns EDIT_RENTAL to MY_TRIPS, and then the upcoming list is refetched.
        event(Undo)
        myTripPresenter.getUpcomingSchedule()
    }

    override fun schedulePickup(scheduleRide: ScheduleRide) {}

    /**
     * States of the machine; ONBOARDING and END take part in none of the transitions or entry
     * actions above.
     */
    enum class State {
        START,
        MY_TRIPS,
        EDIT_TRIP,
        EDIT_RENTAL,
        PROMOS,
        FREE_TRIPS,
        FREE_TRIPS_TERMS,
        ABOUT,
        MY_ACCOUNT,
        EDIT_PAYMENT,
        HELP,
        RECEIPT,
        EDIT_ADDRESS,
        LICENSES,
        SETTINGS,
        ONBOARDING,
        FINISH,
        END,
    }

    override fun onAddressSaved(type: AddressType, newAddress: Address) {
        // Keeping the new address means a later address editor or saved state uses it; the account
        // screen is updated as well.
        this.savedAddress = newAddress
        myAccountPresenter.onAddressSaved(type, newAddress)
    }

    /**
     * A new receipt presenter is built on each request from the current id and drive flag.
     */
    private fun receiptPresenter(id: String, drive: Boolean): ReceiptPresenter = ReceiptPresenter(id, drive, provider.customerModel(), provider.analyticsModel(), this)

    private fun editAddressPresenter() = SavedAddressPresenter(addressType!!, savedAddress, provider.addressModel(), provider.locationModel(), provider.customerModel(), this)

    /**
     * Built fresh each time from the stored scheduleRide.
     */
    private fun summaryPresenter() = ScheduledRidePresenter(true, scheduleRide, provider.scheduleModel(), this)

    /**
     * Derives route and time from the stored ride and pushes them into the shared subjects before
     * building the presenter, so it sees them when it subscribes. If the time does not parse, the
     * Optional is empty and the details carry null.
     */
    private fun schedulePresenter(): SchedulePresenter {
        val routeDetails = RouteDetails(scheduleRide.srcAddress(), scheduleRide.dstAddress())
        val time = parseUtcDate(scheduleRide.scheduledTime).optional()
        val item = com.dorbetix.dorbetix.workflows.schedule.ScheduleDetails(scheduleRide.id, routeDetails, time.valueOrNull)
        this.routeDetails.onNext(routeDetails)
        this.time.onNext(time)

        return SchedulePresenter(provider.androidModel().getString(R.string.schedule_edit),
                item,
                this.routeDetails,
                this.time,
                provider.rideModel(),
                provider.androidModel(),
                provider.scheduleModel(),
                this)
    }

    private fun scheduledRentalPresenter() = ScheduledRentalPresenter(false, scheduledRental, provider.driveModel(), provider.scheduleModel(), this)

    /**
     * Keys backed by lazy properties return the same instance each time, while receipt, address,
     * schedule and license keys build a new presenter. Any other key throws
     * IllegalArgumentException.
     */
    override fun getPresenter(key: PresenterKey): BasePresenter<*> {
        return when (key) {
            PresenterKey.PROMOS -> promoPresenter
            PresenterKey.MY_TRIP -> myTripPresenter
            PresenterKey.WEB -> webPresenter
            PresenterKey.ABOUT -> aboutPresenter
            PresenterKey.HELP -> helpPresenter
            PresenterKey.SCHEDULED_RIDE_SUMMARY -> summaryPresenter()
            PresenterKey.SCHEDULE -> schedulePresenter()
            PresenterKey.MY_ACCOUNT -> myAccountPresenter
            PresenterKey.PAYMENT_VERIFY -> editPaymentPresenter
            PresenterKey.RECEIPT -> receiptPresenter(this.receiptId!!, this.isDrive!!)
            PresenterKey.EDIT_ADDRESS -> editAddressPresenter()
            PresenterKey.FREE_TRIP -> freeTripPresenter
            PresenterKey.FREE_TRIP_TERMS -> termsPresenter
            PresenterKey.LICENSE -> LicensePresenter(this)
            PresenterKey.SETTINGS -> settingsPresenter
            PresenterKey.SCHEDULED_RENTAL_SUMMARY -> scheduledRentalPresenter()
            else -> throw IllegalArgumentException("No presenter found")
        }
    }

    /**
     * Bundle keys used by onSaveState and onRestoreState.
     */
    companion object {
        private const val STATE_ADDRESS_TYPE = "STATE_ADDRESS_TYPE"
        private const val STATE_SAVED_ADDRESS = "STATE_SAVED_ADDRESS"
        private const val STATE_RECEIPT_ID = "receipt_id"
        private const val STATE_RECEIPT_DRIVE = "receipt_drive"
    }
}

/*
 * Runs the main screen as a state machine, where each state decides which presenter sits on top of
 * the presenter stack. Most forward transitions push a presenter with startPresenter, and the
 * matching Undo transitions pop it again, so the stack follows the state. Events come from the
 * presenter callback interfaces, which this class implements and mostly turns into event(...)
 * calls, and from onGlobalEvent. At startup, start fires Start, the map is shown and a 2 s intro
 * timer runs; after the splash, a logged-in user gets initialChecks. Those checks restore any
 * rental or ride, show payment, license and broadcast banners, and may prompt for a new agreement.
 * Shared state kept here includes the route subject shared with RoutePresenter, the address type
 * being edited, the state to return to after the filter screen, a pending deep link and the
 * customer-channel subscription.
 */
package com.dorbetix.dorbetix.workflows.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.annotation.VisibleForTesting

import com.google.firebase.iid.FirebaseInstanceId
import com.newrelic.agent.android.NewRelic
import com.dorbetix.dorbetix.R
import com.dorbetix.arch.EventResult
import com.dorbetix.arch.StateMachine
import com.dorbetix.arch.doAction
import com.dorbetix.arch.onEntry
import com.dorbetix.arch.transition
import com.dorbetix.model.BannerData
import com.dorbetix.model.business.Booked
import com.dorbetix.model.business.DriveEligibilityStatus
import com.dorbetix.model.business.Parked
import com.dorbetix.model.business.Rental
import com.dorbetix.model.business.Requested
import com.dorbetix.model.business.Reserved
import com.dorbetix.model.business.RouteDetails
import com.dorbetix.model.business.Trip
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.channels.Banner
import com.dorbetix.model.services.dorbetix.channels.NotificationAction
import com.dorbetix.model.services.dorbetix.channels.WebView
import com.dorbetix.model.services.dorbetix.endpoints.PaymentDetail
import com.dorbetix.model.thirdparty.ForterNavigation
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.AnalyticsScreenName
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.base.toLatLng
import com.dorbetix.dorbetix.workflows.AccountManagementDeepLink
import com.dorbetix.dorbetix.workflows.AppWarmStarted
import com.dorbetix.dorbetix.workflows.DeepLink
import com.dorbetix.dorbetix.workflows.DriveFinished
import com.dorbetix.dorbetix.workflows.DriveScreenNearestCarSelectedDeepLink
import com.dorbetix.dorbetix.workflows.DriverUnassigned
import com.dorbetix.dorbetix.workflows.GlobalEvent
import com.dorbetix.dorbetix.workflows.HideBanner
import com.dorbetix.dorbetix.workflows.HideIntro
import com.dorbetix.dorbetix.workflows.IntroHidden
import com.dorbetix.dorbetix.workflows.InviteAFriendDeepLink
import com.dorbetix.dorbetix.workflows.LoginSuccess
import com.dorbetix.dorbetix.workflows.LogoutSuccess
import com.dorbetix.dorbetix.workflows.PinCreated
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.PromotionDeepLink
import com.dorbetix.dorbetix.workflows.RideRegistered
import com.dorbetix.dorbetix.workflows.RideScreenWhereToDeepLink
import com.dorbetix.dorbetix.workflows.RouteClicked
import com.dorbetix.dorbetix.workflows.RouteEntered
import com.dorbetix.dorbetix.workflows.RouteUpdated
import com.dorbetix.dorbetix.workflows.ScheduleRide
import com.dorbetix.dorbetix.workflows.ScheduleRideDeepLink
import com.dorbetix.dorbetix.workflows.ShowNavigation
import com.dorbetix.dorbetix.workflows.SignInSignUpDeepLink
import com.dorbetix.dorbetix.workflows.TripFinished
import com.dorbetix.dorbetix.workflows.Undo
import com.dorbetix.dorbetix.workflows.UpdateLicense
import com.dorbetix.dorbetix.workflows.UpdatePayment
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.login.LoginWorkflow
import com.dorbetix.dorbetix.workflows.main.newmap.MapEvents
import com.dorbetix.dorbetix.workflows.main.newmap.MapPresenter
import com.dorbetix.dorbetix.workflows.navigation.NavMenuItem
import com.dorbetix.dorbetix.workflows.onboarding.OnboardingEvents
import com.dorbetix.dorbetix.workflows.onboarding.OnboardingPresenter
import com.dorbetix.dorbetix.workflows.onboarding.drive.DriveFTUEPresenter
import com.dorbetix.dorbetix.workflows.onboarding.drive.DriveUnauthFTUEPresenter
import com.dorbetix.dorbetix.workflows.onboarding.drive.FTUEEvents
import com.dorbetix.dorbetix.workflows.ondemand.DriveReservationWorkflow
import com.dorbetix.dorbetix.workflows.registration.AgreementEvents
import com.dorbetix.dorbetix.workflows.registration.MembershipAgreementPresenter
import com.dorbetix.dorbetix.workflows.registration.PaymentEvents
import com.dorbetix.dorbetix.workflows.registration.PaymentVerificationPresenter
import com.dorbetix.dorbetix.workflows.registration.driver.LicenseLandingEvents
import com.dorbetix.dorbetix.workflows.registration.driver.LicenseLandingPresenter
import com.dorbetix.dorbetix.workflows.registration.driver.PinCreationEvents
import com.dorbetix.dorbetix.workflows.registration.driver.PinCreationPresenter
import com.dorbetix.dorbetix.workflows.ride.InitialState
import com.dorbetix.dorbetix.workflows.ride.onboarding.RideOnboardingEvents
import com.dorbetix.dorbetix.workflows.ride.onboarding.RideOnboardingPresenter
import com.dorbetix.dorbetix.workflows.ride.onboarding.UnauthorizedRideOnboardingPresenter
import com.dorbetix.dorbetix.workflows.schedule.ScheduleDetails
import com.dorbetix.dorbetix.workflows.shared.RoutePresenter
import com.dorbetix.dorbetix.workflows.shared.SavedAddressPresenter

import io.branch.referral.Branch
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit

/**
 * Day counts for the card and license expiry prompts; isExpirationWithinWindow and
 * expirationPrompt below each write the value 30 directly rather than reading these constants.
 */
const val DAYS_BEFORE_CC_EXP_PROMPT =30
const val DAYS_BEFORE_DL_EXP_PROMPT =30

/**
 * These values equal the banner tags and account-item keys that this file also writes as literals
 * in showUpdateBanner, showReminderBanner, onPaymentVerified, licenseSent and checkLicense, so a
 * change here must be made there too.
 */
const val PAYMENT  = "update_payment"
const val LICENSE  = "update_license"
/**
 * Bundle key; onSaveState and onRestoreState write the same string as a literal.
 */
const val STATE_ADDRESS_TYPE = "STATE_ADDRESS_TYPE"
const val INCOMPLETE_RIDE_SIGN_UP=0
const val RENTAL_VALIDITY_EXPIRE_WINDOW:Long =10000L
const val STATE_SAVED_ADDRESS = "STATE_SAVED_ADDRESS"
const val STATE_FILTERS = "STATE_FILTERS"


class MainWorkflow(public override val provider: ModelProvider) :
    BaseWorkflow(), MapEvents, DriveEvents, DriveAltEvents,
    RideEvents, RideScheduleEvents, OnboardingEvents, AgreementEvents, PaymentEvents, RoutePresenter.Events,
    SavedAddressPresenter.Events, LicenseLandingEvents, RideOnboardingEvents, FilterPresenter.Events,
    PinCreationEvents, FTUEEvents {



    /**
     * Wait in milliseconds, 3000 ms being 3 s, before a ride-destination deep link is stored and
     * the ride screen is opened.
     */
    private val rideScreenWhereToDeepLinkDelay = 3000L

    /**
     * Builds a new presenter on every EDIT_ADDRESS lookup, so it reads the addressType that
     * onSavedAddressClick set just before firing EditAddress; addressType must be non-null by
     * then, or the forced unwrap throws.
     */
    private fun savedAddressPresenter(): SavedAddressPresenter {
        return SavedAddressPresenter(
            addressType!!,
            null,
            provider.addressModel(),
            provider.locationModel(),
            provider.customerModel(),
            this
        )
    }


    /**
     * Address slot being edited; onSaveState writes it as its enum name and onRestoreState reads
     * it back with valueOf.
     */
    var addressType: AddressType? = null
        set(value) {
            field = value
        }

    /**
     * Deep link held while the user logs in; the LoginSuccess branch replays it and clears it.
     */
    private var deeplink: DeepLink? = null
    /**
     * Cleared when the workflow finishes.
     */
    private var disposables = CompositeDisposable()
    /**
     * Passed to each RoutePresenter that routePresenter() builds, after being seeded from the
     * location model; onRouteEntered copies its current value back into the location model.
     */
    private val routeDetails = BehaviorSubject.createDefault(RouteDetails())
    /**
     * Assigned by introTimer and disposed in finish; as a lateinit, reading it before introTimer
     * has run throws.
     */
    private lateinit var timerDisposable: Disposable
    /**
     * Set by onFilterClicked so closeFilter knows which event leads back: DRIVE sends Drive,
     * DRIVE_ALT sends DriveAlt, and anything else sends Map.
     */
    private var stateBeforeFilter = State.MAP
    /**
     * Customer-event subscription; internal so the customer-channel helper classes can set it and
     * dispose it. observeCustomerChannel hands it to ifNullOrDisposed, and finish disposes it.
     */
    internal var customerChannelDisposable: Disposable? = null

    /**
     * Each transition names its from-state, its event class and its to-state; doAction attaches
     * the work done on that transition, and onEntry attaches work done on entering a state. The
     * event class is matched against the object passed to event(), so the object itself (Start,
     * Undo, a DriveCar) picks the transition. Separate states such as ROUTE_DETAILS and
     * ROUTE_DETAILS_DRIVE, or UPDATE_AGREEMENT_RIDE and UPDATE_AGREEMENT_DRIVE, exist so that the
     * same Undo event returns to the state the screen was opened from.
     */
    override val stateMachine = run {
        val tag = MainWorkflow::class.simpleName ?: "Anonymous"
        StateMachine(tag, State.START,
            doAction(transition(State.START, Start::class, State.SHOW_INTRO)) {
                // The map is pushed first so that it stays at the bottom of the stack, under
                // everything pushed later; the 2 s timer then sends HideIntro. The IntroHidden
                // branch in onGlobalEvent sends OnBoarding on a first run and SplashHidden
                // otherwise.
                startPresenter(PresenterKey.MAP)
                introTimer()
            },
            doAction(transition(State.SHOW_INTRO, SplashHidden::class, State.MAP)) {
                mapPresenter.onSplashHidden()
                // Account checks run here only for a user who is already logged in; for anyone
                // else, the LoginSuccess branch runs initialChecks once login completes.
                if (provider.authModel().isLoggedIn()) {
                    initialChecks()
                }
            },
            doAction(transition(State.SHOW_INTRO, OnBoarding::class, State.SHOW_ONBOARDING)) {
                // Onboarding is pushed over the map, so popping it later shows the map again.
                startPresenter(PresenterKey.ON_BOARDING)
            },
            doAction(transition(State.SHOW_ONBOARDING, OnBoardingHidden::class, State.MAP)) {
                // Closing onboarding returns to the map, but unlike SplashHidden this path does
                // not call initialChecks.
                popPresenter()
                mapPresenter.onSplashHidden()
            },
            doAction(transition(State.SHOW_ONBOARDING, SignIn::class, State.MAP)) {
                popPresenter()
                // The state moves back to MAP before the login workflow starts with its Login
                // initial state, so finishing login lands on the map.
                startWorkflow(
                    WorkflowKey.LOGIN,
                    LoginWorkflow.InitialState.Login
                )
            },
            doAction(transition(State.SHOW_ONBOARDING, SignUp::class, State.MAP)) {
                popPresenter()
                // Registration starts from MAP, after the onboarding presenter has been popped.
                startWorkflow(
                    WorkflowKey.REGISTRATION
                )
            },
            doAction(transition(State.RIDE_ONBOARDING_UNAUTH, SignIn::class, State.MAP)) {
                // Same sign-in exit as from onboarding, here out of the unauthorised ride FTUE.
                popPresenter()
                startWorkflow(
                    WorkflowKey.LOGIN,
                    LoginWorkflow.InitialState.Login
                )
            },
            doAction(transition(State.RIDE_ONBOARDING_UNAUTH, SignUp::class, State.MAP)) {
                popPresenter()
                startWorkflow(
                    WorkflowKey.REGISTRATION
                )
            },
            doAction(transition(State.MAP, ShowRideFtue::class, State.RIDE_ONBOARDING)) {
                // FTUE for a logged-in rider; onShowRideFtue picks between this event and
                // ShowUnauthorizedRideFtue.
                startPresenter(PresenterKey.RIDE_ON_BOARDING)
            },
            doAction(transition(State.MAP, ShowDriveFtue::class, State.DRIVE_FTUE)) {
                // Drive FTUE states differ for logged-in and logged-out users, as chosen by
                // onShowDriveFtue.
                startPresenter(PresenterKey.DRIVE_FTUE)
            },
            doAction(transition(State.MAP, ShowDriveUnauthFtue::class, State.DRIVE_UNAUTH_FTUE)) {
                startPresenter(PresenterKey.DRIVE_UNAUTH_FTUE)
            },
            doAction(transition(State.RIDE_ONBOARDING, HideRideFtue::class, State.RIDE)) {
                // The FTUE presenter is replaced by the ride presenter; entering RIDE then also
                // runs the onEntry(State.RIDE) block.
                popPresenter()
                startPresenter(PresenterKey.RIDE)
            },
            doAction(transition(State.DRIVE_FTUE, Undo::class, State.DRIVE)) {
                // Undo here moves forward into DRIVE: the FTUE is replaced by the drive presenter
                // instead of going back to the map.
                popPresenter()
                startPresenter(PresenterKey.DRIVE)
            },
            doAction(transition(State.DRIVE_UNAUTH_FTUE, SignIn::class, State.MAP)) {
                popPresenter()
                startWorkflow(WorkflowKey.LOGIN, LoginWorkflow.InitialState.Login)
            },
            doAction(transition(State.DRIVE_UNAUTH_FTUE, SignUp::class, State.MAP)) {
                popPresenter()
                startWorkflow(
                    WorkflowKey.REGISTRATION
                )
            },
            doAction(transition(State.DRIVE_UNAUTH_FTUE, Undo::class, State.MAP)) {
                // From the logged-out drive FTUE, Undo simply returns to the map.
                popPresenter()
            },
            doAction(transition(State.MAP, ShowUnauthorizedRideFtue::class, State.RIDE_ONBOARDING_UNAUTH)) {
                startPresenter(PresenterKey.RIDE_ON_BOARDING_UNAUTH)
            },
            doAction(transition(State.RIDE_ONBOARDING_UNAUTH, HideRideFtue::class, State.RIDE)) {
                popPresenter()
                startPresenter(PresenterKey.RIDE)
            },
            doAction(transition(State.DRIVE, Undo::class, State.MAP)) {
                // The map is told before the drive presenter is popped.
                mapPresenter.onBack()
                popPresenter()
            },
            doAction(transition(State.DRIVE, Destination::class, State.ROUTE_DETAILS_DRIVE)) {
                // The route editor is pushed over the drive panel; ROUTE_DETAILS_DRIVE keeps the
                // way back to DRIVE.
                startPresenter(PresenterKey.EDIT_ROUTE)
            },
            doAction(transition(State.DRIVE, RentalDestination::class, State.ROUTE_DETAILS_RENTAL)) {
                startPresenter(PresenterKey.EDIT_ROUTE)
            },
            doAction(transition(State.ROUTE_DETAILS_RENTAL, Undo::class, State.DRIVE)) {
                // After a rental route edit, RouteUpdated is broadcast so other listeners pick up
                // the new route.
                popPresenter()
                sendGlobalEvent(RouteUpdated)
            },
            doAction(transition(State.RIDE, Undo::class, State.MAP)) {
                // The map is told the user left ride mode before the ride presenter is popped.
                mapPresenter.onBackFromRide()
                popPresenter()
            },
            doAction(transition(State.RIDE_SCHEDULE, Undo::class, State.MAP)) {
                popPresenter()
            },
            doAction(transition(State.MAP, DriveCar::class, State.DRIVE)) {
                // The event is the DriveCar object itself, which onShowDrive passes to event(), so
                // any selected car from MAP opens the drive panel.
                startPresenter(PresenterKey.DRIVE)
            },
            doAction(transition(State.DRIVE, CreatePin::class, State.CREATE_PIN)) {
                // Reached through createMissingPin; pinCreated sends the Undo that leaves it.
                startPresenter(PresenterKey.PIN_CREATION)
            },
            doAction(transition(State.CREATE_PIN, Undo::class, State.DRIVE)) {
                popPresenter()
            },
            doAction(transition(State.MAP, RentalDestination::class, State.ROUTE_DETAILS_RENTAL)) {
                startPresenter(PresenterKey.EDIT_ROUTE)
            },
            doAction(transition(State.ROUTE_DETAILS_RENTAL, Undo::class, State.MAP)) {
                popPresenter()
                sendGlobalEvent(RouteUpdated)
            },
            doAction(transition(State.MAP, Destination::class, State.ROUTE_DETAILS)) {
                startPresenter(PresenterKey.EDIT_ROUTE)
            },
            doAction(transition(State.ROUTE_DETAILS, Undo::class, State.MAP)) {
                popPresenter()
            },
            doAction(transition(State.ROUTE_DETAILS, EditAddress::class, State.EDIT_ADDRESS)) {
                // The saved-address editor reads addressType, which must already be set, as
                // onSavedAddressClick does.
                startPresenter(PresenterKey.EDIT_ADDRESS)
            },
            doAction(transition(State.EDIT_ADDRESS, Undo::class, State.ROUTE_DETAILS)) {
                popPresenter()
            },
            doAction(transition(State.ROUTE_DETAILS_DRIVE, Undo::class, State.DRIVE)) {
                popPresenter()
            },
            doAction(transition(State.ROUTE_DETAILS_DRIVE, EditAddress::class, State.EDIT_ADDRESS_DRIVE)) {
                startPresenter(PresenterKey.EDIT_ADDRESS)
            },
            doAction(transition(State.EDIT_ADDRESS_DRIVE, Undo::class, State.ROUTE_DETAILS_DRIVE)) {
                popPresenter()
            },
            doAction(transition(State.DRIVE_ALT, Undo::class, State.DRIVE)) {
                popPresenter()
                // After the alternate list closes, the drive view is shown again with true.
                drivePresenter.showView(true)
            },
            doAction(transition(State.DRIVE, DriveAlt::class, State.DRIVE_ALT)) {
                startPresenter(PresenterKey.DRIVE_ALT)
            },

            doAction(transition(State.MAP, Ride::class, State.RIDE)) {
                startPresenter(PresenterKey.RIDE)
            },
            doAction(transition(State.MAP, RideSchedule::class, State.RIDE_SCHEDULE)) {
                startPresenter(PresenterKey.RIDE_SCHEDULE)
                // The same schedule presenter serves both entries; the call made after the push
                // chooses which reason the panel shows: Schedule here, NoDrivers below.
                rideSchedulePresenter.onRideScheduleSelected()
            },
            doAction(transition(State.MAP, NoDriversAvailable::class, State.RIDE_SCHEDULE)) {
                startPresenter(PresenterKey.RIDE_SCHEDULE)
                rideSchedulePresenter.onNoDriversAvailable()
            },
            doAction(transition(State.DRIVE, Logout::class, State.MAP)) {
                // Logout has transitions only from DRIVE and RIDE; in other states the event
                // changes nothing.
                mapPresenter.onBack()
                popPresenter()
            },
            doAction(transition(State.RIDE, Logout::class, State.MAP)) {
                mapPresenter.onBack()
                popPresenter()
            },
            doAction(transition(State.MAP, Agreement::class, State.UPDATE_AGREEMENT)) {
                // Three agreement states, one per base state, let Undo return to MAP, RIDE or
                // DRIVE, and let onAgreed refresh the matching button.
                startPresenter(PresenterKey.MEMBERSHIP_AGREEMENT)
            },
            doAction(transition(State.RIDE, Agreement::class, State.UPDATE_AGREEMENT_RIDE)) {
                startPresenter(PresenterKey.MEMBERSHIP_AGREEMENT)
            },
            doAction(transition(State.DRIVE, Agreement::class, State.UPDATE_AGREEMENT_DRIVE)) {
                startPresenter(PresenterKey.MEMBERSHIP_AGREEMENT)
            },
            doAction(transition(State.UPDATE_AGREEMENT, Undo::class, State.MAP)) {
                popPresenter()
            },
            doAction(transition(State.UPDATE_AGREEMENT_RIDE, Undo::class, State.RIDE)) {
                popPresenter()
            },
            doAction(transition(State.UPDATE_AGREEMENT_DRIVE, Undo::class, State.DRIVE)) {
                popPresenter()
            },
            transition(State.MAP, Filter::class, State.FILTER),
            transition(State.DRIVE, Filter::class, State.FILTER),
            transition(State.DRIVE_ALT, Filter::class, State.FILTER),
            doAction(transition(State.FILTER, Map::class, State.MAP)) {
                // Each exit from FILTER pops the filter presenter and reapplies the active filters
                // on the map; the DriveAlt exit also attaches the alternate presenter again.
                popPresenter()
                mapPresenter.updateFilters()
            },
            doAction(transition(State.FILTER, Drive::class, State.DRIVE)) {
                popPresenter()
                mapPresenter.updateFilters()
            },
            doAction(transition(State.FILTER, DriveAlt::class, State.DRIVE_ALT)) {
                popPresenter()
                mapPresenter.updateFilters()
                driveAltPresenter.onAttach()
            },
            onEntry(State.FILTER) {
                startPresenter(PresenterKey.FILTER)
            },

            onEntry(State.RIDE) {
                // Work done whenever RIDE is entered, which covers MAP → RIDE and both
                // HideRideFtue transitions, so those transitions only push the presenter.
                ridePresenter.onRideSelected()
                mapPresenter.buildRide()
                provider.forterModel().trackNavigation(ForterNavigation.Ride)
            }
        )
    }

    /**
     * The token refresh is started before Start, but it resolves later, so Start is not held up
     * waiting for it.
     */
    override fun start() {
        refreshAuthToken()
        event(Start)
    }

    @VisibleForTesting
    fun refreshAuthToken() {
        if (provider.authModel().isLoggedIn()) {
            provider.authModel().refreshToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ isAuthTokenUseful ->
                    if (!isAuthTokenUseful) {
                        provider.customerProfile().removeAuthToken()
                        startWorkflow(WorkflowKey.LOGIN, LoginWorkflow.InitialState.PasswordChanged)
                    }

                }, { error ->
                    Log.d(this::class.simpleName ?: "Anonymous", "====> Error trying to refresh token: " + error)
                })
        }

    }

    /**
     * Restores the address type, starts the intro timer again if the splash had not been hidden,
     * and puts the drive filters back; STATE_FILTERS must be in the bundle, because the value is
     * forced non-null.
     */
    override fun onRestoreState(state: Bundle) {
        super.onRestoreState(state)
        val type = state.getString("STATE_ADDRESS_TYPE")
        if (!type.isNullOrBlank()) {
            addressType = AddressType.valueOf(type)
        }
        val splashHidden = state.getBoolean("splashHidden")
        if (splashHidden.not()) {
            introTimer()
        }
        // Example: after the process is recreated while the filter screen was open, the filters
        // saved by onSaveState are written back to the drive model here.
        provider.driveModel().activeFilters = state.getParcelable("STATE_FILTERS")!!
    }

    /**
     * Filters and the address type are saved before super; a null addressType writes no entry, and
     * onRestoreState treats that as blank and leaves addressType null.
     */
    override fun onSaveState(outState: Bundle) {
        outState.putParcelable("STATE_FILTERS", provider.driveModel().activeFilters)
        addressType?.let {
            outState.putString("STATE_ADDRESS_TYPE", it.name)
        }
        super.onSaveState(outState)
    }

    /**
     * Stops the intro timer and the customer channel, then clears the remaining disposables.
     */
    override fun finish() {
        super.finish()
        timerDisposable.dispose()
        customerChannelDisposable?.dispose()
        disposables.clear()
    }

    override fun onGlobalEvent(globalEvent: GlobalEvent) {
        // Turns broadcasts from other workflows into state events, presenter refreshes or workflow
        // starts; event types not listed are ignored.
        when (globalEvent) {
            is IntroHidden -> {
                // Onboarding appears only on a first run; otherwise the splash simply hides into
                // the map.
                if (provider.customerProfile().isFirstRun()) {
                    event(OnBoarding)
                } else {
                    event(SplashHidden)
                }
            }
            is LoginSuccess -> {
                // After login, both service buttons are recomputed, the map gets location, login
                // state and saved addresses, and the account checks run.
                drivePresenter.checkRequestButtonText()
                ridePresenter.rideRequestButtonText()
                mapPresenter.makeLocationRequestIfNeeded()
                mapPresenter.loginState(true)
                mapPresenter.getSavedAddresses()
                initialChecks()
                val customerId = provider.customerProfile().customerId
                provider.androidModel().setBranchAccountIdentity(customerId)
                // The pending link is cleared at once, and the replay is posted 500 ms later on
                // the current thread's Handler.
                deeplink?.let { deeplink ->
                    Handler().postDelayed({ executeDeeplink(deeplink) }, 500)
                    this.deeplink = null
                }
                subscribePushNotifications()
            }
            is RouteEntered -> ridePresenter.rideRequestButtonText()
            is RideRegistered -> ridePresenter.rideRequestButtonText()
            is PinCreated -> drivePresenter.checkRequestButtonText()
            is TripFinished -> mapPresenter.onBack()
            is LogoutSuccess -> {
                // Logout moves only DRIVE or RIDE back to the map; banners, the Branch session and
                // push notifications are cleared in every case.
                event(Logout)
                mapPresenter.loginState(false)
                provider.androidModel().clearBannerItems()
                Branch.getInstance().logout()
                unsubscribePushNotifications()
            }
            is DriveFinished -> {
                // The map ends rental mode before the stack is undone back to MAP.
                mapPresenter.finishRental()
                popStateToMap()
            }
            is ScheduleRide -> {
                scheduleRide()
            }
            is UpdatePayment -> startPresenter(PresenterKey.PAYMENT_VERIFY)
            is UpdateLicense -> startPresenter(PresenterKey.LICENSE_LANDING)
            is HideBanner -> {
                // Clearing the expired flag for the tag before the buttons are refreshed lets them
                // stop showing the update prompt.
                provider.customerProfile().setAccountItemExpired(globalEvent.tag, false)
                provider.androidModel().hideBannerItem(globalEvent.tag)
                drivePresenter.checkRequestButtonText()
                ridePresenter.rideRequestButtonText()
            }
            is DriverUnassigned -> {
                // Unwinds to the map, then reads the trip again, so a trip that is still New
                // reopens the ride search.
                popStateToMap()
                restoreRide()
            }
            is RouteClicked -> {
                // A route tap becomes RentalDestination, which has transitions only from MAP and
                // DRIVE.
                event(RentalDestination)
            }
            is DeepLink -> {
                // Any login workflow in progress is removed before the link is handled.
                if (AppDirector.workflowExists(WorkflowKey.LOGIN)) {
                    AppDirector.removeWorkflows(WorkflowKey.LOGIN)
                }

                // Three cases: a logged-in user with SignInSignUpDeepLink needs nothing; a
                // logged-out user has the link stored and login started, and the LoginSuccess
                // branch replays it; otherwise the link runs now.
                if (provider.authModel().isLoggedIn() && globalEvent == SignInSignUpDeepLink) {
                    // Already signed in, nothing to do
                } else if (!provider.authModel().isLoggedIn()) {
                    deeplink = globalEvent
                    startWorkflow(WorkflowKey.LOGIN)
                } else {
                    executeDeeplink(globalEvent)
                }


            }
            is AppWarmStarted -> {
                // A warm start reads back any rental and ride, as initialChecks does after login.
                restoreRental()
                restoreRide()

            }
            else -> Unit
        }

    }



    /**
     * Does nothing when AppDirector refuses. Otherwise it pops back to the main workflow's tag and
     * then dispatches by link type, so every link starts from the main workflow.
     */
    fun executeDeeplink(globalEvent: GlobalEvent) {
        if (!AppDirector.canSafelyExecuteDeepLink()) {
            Log.d(
                this::class.simpleName ?: "Anonymous",
                "DeepLink not safe to execute, current workflow preventing execution."
            )
            return
        }
        popToTag(WorkflowKey.MAIN)
        if (globalEvent is PromotionDeepLink) {
            // The promo id is stored in default preferences under deeplink.promo before the promos
            // page opens.
            provider.androidModel().getDefaultSharedPreferences().edit().putString(
                "deeplink.promo",
                globalEvent.promoID
            ).apply()
            startWorkflow(WorkflowKey.PROFILE_MANAGEMENT, NavMenuItem.PROMOS)
        } else if (globalEvent is DriveScreenNearestCarSelectedDeepLink) {

            // fetchCars is subscribed again as soon as each fetch completes, since repeatWhen is
            // given the completion stream itself; takeUntil passes on the first non-empty list and
            // then stops. Empty lists reach the subscriber and are only logged, while an error
            // ends the lookup and is recorded. Example: results of [] then [] then [carA, carB]
            // give two log lines and then open carA.
            provider.driveModel().fetchCars()
                .observeOn(AndroidSchedulers.mainThread())
                .repeatWhen { it }
                .takeUntil { cars -> cars.isNotEmpty() }
                .subscribe({ carList ->
                    if (carList.isNotEmpty()) {
                        val driveCar = carList[0]
                        mapPresenter.onCarClicked(driveCar, true)
                    } else {
                        Log.d(this::class.simpleName ?: "Anonymous", "Cars list is empty")
                    }
                }, {
                    NewRelic.recordHandledException(Exception(it))
                    log(it, this::class.simpleName ?: "Anonymous", "No cars found for deeplink  ")
                })

        } else if (globalEvent is RideScreenWhereToDeepLink) {

            // After the 3 s wait, the destination is stored under deeplink.ride, where
            // RidePresenter.onAttach reads it and clears it; then the ride screen is opened.
            Handler().postDelayed(Runnable {
                provider.androidModel().getDefaultSharedPreferences().edit().putString(
                    "deeplink.ride",
                    globalEvent.destAddress
                ).apply()
                mapPresenter.onRideClicked()
            }, rideScreenWhereToDeepLinkDelay)
        } else if (globalEvent is AccountManagementDeepLink) {
            startWorkflow(WorkflowKey.PROFILE_MANAGEMENT, NavMenuItem.MY_ACCOUNT)
        } else if (globalEvent is ScheduleRideDeepLink) {
            mapPresenter.onScheduleRideClicked()
        } else if (globalEvent is InviteAFriendDeepLink) {
            startWorkflow(WorkflowKey.PROFILE_MANAGEMENT, NavMenuItem.FREE_TRIPS)
        }
    }

    /**
     * Created on first use; the same instance answers every MAP lookup and all the direct calls
     * from the state machine.
     */
    private val mapPresenter: MapPresenter by lazy {
        MapPresenter(
            provider.driveModel(),
            provider.rentalModel(),
            provider.rideModel(),
            provider.locationModel(),
            provider.serviceRegionModel(),
            provider.authModel(),
            provider.forterModel(),
            provider.analyticsModel(),
            provider.androidModel(),
            provider.customerModel(),
            provider.addressModel(),
            provider.featureToggle(),
            this
        )
    }
    /**
     * Internal so that MainWorkflowDriveAltDelayConsumer can call showView on it.
     */
    internal val drivePresenter: DrivePresenter by lazy {
        DrivePresenter(
            provider.rentalModel(),
            provider.driveModel(),
            provider.locationModel(),
            provider.customerModel(),
            provider.customerProfile(),
            provider.androidModel(),
            provider.forterModel(),
            provider.analyticsModel(),
            provider.vehicleTypeDatastore(),
            provider.featureToggle(),
            this
        )

    }
    private val driveAltPresenter: DriveAltPresenter by lazy {
        DriveAltPresenter(
            provider.driveModel(),
            provider.locationModel(),
            provider.customerModel(),
            provider.androidModel(),
            provider.vehicleTypeDatastore(),
            this
        )
    }
    private val ridePresenter: RidePresenter by lazy {
        RidePresenter(
            provider.rideModel(),
            provider.authModel(),
            provider.customerModel(),
            provider.customerProfile(),
            provider.analyticsModel(),
            provider.locationModel(),
            provider.androidModel(),
            this
        )
    }
    private val rideSchedulePresenter: RideSchedulePresenter by lazy {
        RideSchedulePresenter(
            provider.serviceTimeModel(),
            this
        )
    }
    private val membershipAgreement: MembershipAgreementPresenter by lazy {
        MembershipAgreementPresenter(
            this@MainWorkflow,
            provider.systemModel(),
            provider.registrationModel(),
            provider.analyticsModel(),
            provider.customerModel(),
            true
        )
    }
    private val onboardingPresenter: OnboardingPresenter by lazy {
        OnboardingPresenter(provider.locationModel(), provider.androidModel(), provider.forterModel(), this)
    }

    private val rideOnboarding: RideOnboardingPresenter by lazy { RideOnboardingPresenter(this) }
    private val rideOnboardingUnauthorized: UnauthorizedRideOnboardingPresenter by lazy {
        UnauthorizedRideOnboardingPresenter(this)
    }
    private val driveFtue: DriveFTUEPresenter by lazy { DriveFTUEPresenter(this) }
    private val driveUnauthFtue: DriveUnauthFTUEPresenter by lazy { DriveUnauthFTUEPresenter(this) }

    private val updatePayment: PaymentVerificationPresenter by lazy {
        PaymentVerificationPresenter(
            this,
            provider.androidModel(),
            provider.registrationModel(),
            provider.customerProfile(),
            provider.analyticsModel(),
            false,
            true
        )
    }
    private val updateLicense: LicenseLandingPresenter by lazy {
        LicenseLandingPresenter(
            provider.customerModel(),
            provider.customerProfile(),
            provider.androidModel(),
            provider.analyticsModel(),
            provider.systemModel(),
            this,
            true
        )
    }

    private val pinCreationPresenter: PinCreationPresenter by lazy {
        PinCreationPresenter(
            provider.customerModel(),
            provider.androidModel(),
            provider.analyticsModel(),
            this,
            false
        )
    }


    /**
     * Most keys return a lazily built instance that is reused. EDIT_ROUTE, EDIT_ADDRESS and FILTER
     * build a new presenter on each call, and any other key throws IllegalArgumentException.
     */
    override fun getPresenter(key: PresenterKey) = when (key) {
        PresenterKey.MAP -> mapPresenter
        PresenterKey.DRIVE -> drivePresenter
        PresenterKey.RIDE -> ridePresenter
        PresenterKey.RIDE_SCHEDULE -> rideSchedulePresenter
        PresenterKey.DRIVE_ALT -> driveAltPresenter
        PresenterKey.EDIT_ROUTE -> routePresenter()
        PresenterKey.MEMBERSHIP_AGREEMENT -> membershipAgreement
        PresenterKey.EDIT_ADDRESS -> savedAddressPresenter()
        PresenterKey.ON_BOARDING -> onboardingPresenter
        PresenterKey.PAYMENT_VERIFY -> updatePayment
        PresenterKey.LICENSE_LANDING -> updateLicense
        PresenterKey.FILTER -> filterPresenter()
        PresenterKey.RIDE_ON_BOARDING -> rideOnboarding
        PresenterKey.RIDE_ON_BOARDING_UNAUTH -> rideOnboardingUnauthorized
        PresenterKey.PIN_CREATION -> pinCreationPresenter
        PresenterKey.DRIVE_FTUE -> driveFtue
        PresenterKey.DRIVE_UNAUTH_FTUE -> driveUnauthFtue
        else -> throw IllegalArgumentException("unknown $key")
    }

    /**
     * The current state is recorded before Filter is sent; Filter has transitions only from MAP,
     * DRIVE and DRIVE_ALT.
     */
    override fun onFilterClicked() {
        stateBeforeFilter = stateMachine.currentState
        event(Filter)
    }

    override fun closeFilter() {
        // Example: filter opened from DRIVE_ALT sends DriveAlt, which pops the filter, updates the
        // map and attaches the alternate list again; opened from MAP it sends Map.
        when (stateBeforeFilter) {
            State.DRIVE -> event(Drive)
            State.DRIVE_ALT -> event(DriveAlt)
            else -> event(Map)
        }
    }

    override fun scheduleRide() {
        // The stack is undone back to MAP first, so the schedule workflow starts over the plain
        // map with empty ScheduleDetails.
        popStateToMap()

        startWorkflow(WorkflowKey.SCHEDULE_RIDE, ScheduleDetails())
    }

    override fun updateMarkers(eta: Int?) {
        // A null ETA is ignored; the value itself is not passed on, and the map presenter
        // refreshes the ride ETA on its own.
        eta?.let {
            mapPresenter.updateRideEta()
        }
    }

    override fun onShowDrive(car: DriveCar) {
        event(car)
    }

    override fun onHideService() {
        // Undo from DRIVE or from RIDE both lead to MAP; in any other state a hide request is
        // ignored.
        if (stateMachine.currentState == State.DRIVE || stateMachine.currentState == State.RIDE) {
            event(Undo)
        }

    }

    override fun onShowRide() {
        event(Ride)
    }

    override fun onShowRideFtue(isLoggedIn: Boolean) {
        // The login state is decided by the caller, not read here.
        if (isLoggedIn) {
            event(ShowRideFtue)
        } else {
            event(ShowUnauthorizedRideFtue)
        }

    }

    override fun onShowDriveFtue(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            event(ShowDriveFtue)
        } else {
            event(ShowDriveUnauthFtue)
        }
    }

    override fun onCloseRideOnboarding() {
        event(HideRideFtue)
    }

    override fun showRideOperatingSchedule() {
        event(RideSchedule)
    }

    override fun showNoDriversAvailable() {
        event(NoDriversAvailable)
    }

    override fun showNavigation() {
        sendGlobalEvent(ShowNavigation)

    }
    override fun onLoginClick() {
        startWorkflow(WorkflowKey.LOGIN)
    }
    override fun onWalkingDetails(walkingDetails: WalkingDetails) {
        drivePresenter.setWalkingDetails(walkingDetails)
    }

    override fun onListClicked(car: DriveCar) {
        // DriveAlt moves to DRIVE_ALT from DRIVE; from FILTER it is the way back to DRIVE_ALT.
        event(DriveAlt)
    }

    override fun onCreatingRental() {
        mapPresenter.creatingRental()
    }

    override fun startDriveResWorkflow() {
        // Guarded so that a second reservation workflow is never started while one is running; the
        // map enters rental mode only when one is started.
        if (AppDirector.workflowExists(WorkflowKey.DRIVE_RESERVATION).not()) {
            mapPresenter.startRental()
            startWorkflow(WorkflowKey.DRIVE_RESERVATION)
        }
    }

    override fun updatePayment() {
        // The presenter is pushed without a state change, so the state machine stays where it was;
        // onPaymentVerified and onPaymentClosed pop it and show the banners again.
        startPresenter(PresenterKey.PAYMENT_VERIFY)
        provider.androidModel().hideAllBannerItems()
    }

    override fun updateLicense() {
        // Pushed outside the state machine like the payment screen; licenseSent and
        // exitLicenseRenewal pop it.
        startPresenter(PresenterKey.LICENSE_LANDING)
        provider.androidModel().hideAllBannerItems()
    }

    override fun createMissingPin() {
        // CreatePin has a transition only from DRIVE.
        event(CreatePin)
    }

    override fun pinCreated() {
        // Undo returns CREATE_PIN to DRIVE before the hold request is sent again, now that a PIN
        // exists.
        event(Undo)
        drivePresenter.sendHoldRequest()
    }

    override fun onRequestRide() {
        provider.androidModel().showToast("Implementing in REACH-447")
    }

    override fun onEnterDestination() {
        startWorkflow(WorkflowKey.RIDE, InitialState.Destination)
    }

    override fun onEnterDropoffLocation() {
        startWorkflow(WorkflowKey.RIDE, InitialState.DestinationLocationOutsideDropoffArea)
    }

    override fun onEnterPickupLocation() {
        startWorkflow(WorkflowKey.RIDE, InitialState.PickupLocationOutsidePickupArea)
    }

    override fun signOut() {
        // Nothing happens if logout reports failure; on success, LogoutSuccess is broadcast and
        // Logout returns DRIVE or RIDE to the map.
        if (provider.authModel().logout()) {
            sendGlobalEvent(LogoutSuccess)
            event(Logout)
        }
    }

    override fun updateAuthToken() {
        refreshAuthToken()
    }

    override fun startReservationWorkflow() {
        startWorkflow(WorkflowKey.SCHEDULE_RENTAL)
    }

    override fun onStartTrip() {
        // The map switches to trip mode before the ride workflow starts in its Start state.
        mapPresenter.startTrip()
        startWorkflow(WorkflowKey.RIDE, InitialState.Start)
    }

    override fun onTripCancelled() {
        // Broadcasting RouteEntered makes the RouteEntered branch in onGlobalEvent recompute the
        // ride button.
        sendGlobalEvent(RouteEntered)
    }

    override fun onDriveAltDismiss() {
        event(Undo)
    }

    override fun onCarHold(car: DriveCar) {
        // The hold is sent first; Undo then closes DRIVE_ALT, and that transition shows the drive
        // view again.
        drivePresenter.sendHoldRequest()
        event(Undo)
    }

    override fun onInfoClick(car: DriveCar) {
        // The drive view is shown with its second flag set before DRIVE_ALT is closed.
        drivePresenter.showView(true, true)
        event(Undo)
    }

    override fun onAgreed() {
        // Only the button of the service the agreement was opened from is refreshed, and Undo then
        // returns to that service.
        when (stateMachine.currentState) {
            State.UPDATE_AGREEMENT_RIDE -> ridePresenter.rideRequestButtonText()
            State.UPDATE_AGREEMENT_DRIVE -> drivePresenter.checkRequestButtonText()
            else -> Unit
        }
        event(Undo)
    }

    override fun saveAndExit(){
        event(Undo)
    }

    override fun onUnlock() {
        startWorkflow(WorkflowKey.DRIVE_RESERVATION, DriveReservationWorkflow.Goal.RESERVED_UNLOCK)
    }

    override fun onPaymentVerified() {
        // Clears the expired flag and the payment banner, shows the other banners again, refreshes
        // both buttons and pops the screen pushed by updatePayment.
        provider.customerProfile().setAccountItemExpired("update_payment", false)
        provider.androidModel().hideBannerItem("update_payment")
        provider.androidModel().showAllBannerItems()
        drivePresenter.checkRequestButtonText()
        ridePresenter.rideRequestButtonText()
        popPresenter()
    }

    override fun onPaymentClosed() {
        provider.androidModel().showAllBannerItems()
        popPresenter()
    }

    override fun licenseSent() {
        // Same as payment, but only the drive button depends on the license, so only it is
        // refreshed.
        provider.customerProfile().setAccountItemExpired("update_license", false)
        provider.androidModel().hideBannerItem("update_license")
        provider.androidModel().showAllBannerItems()
        drivePresenter.checkRequestButtonText()
        popPresenter()
    }

    override fun exitLicenseRenewal() {
        provider.androidModel().showAllBannerItems()
        popPresenter()

    }

    override fun onCompleteRegistration() {
        startWorkflow(WorkflowKey.REGISTRATION, true)
    }

    override fun updateTOS() {
        event(Agreement)
    }

    override fun onPromoClicked() {
        // Uses the PaymentEvents default implementation.
        super<PaymentEvents>.onPromoClicked()

    }

    override fun onRouteEntered() {
        // The edited route is copied from the shared subject into the location model before Undo
        // leaves the route editor.
        provider.locationModel().setRouteDetails(routeDetails.value)
        event(Undo)

    }

    override fun onAddressSaved(type: AddressType, newAddress: Address) {

    }

    override fun onSavedAddressClick(addressType: AddressType) {
        // Order matters: the editor built for EDIT_ADDRESS reads addressType when EditAddress is
        // handled.
        this.addressType = addressType
        event(EditAddress)
    }

    override fun onDestinationClicked() {
        // The analytics screen name depends on whether the ride panel is open; see
        // mainWorkflowAnalyticsName.
        provider.analyticsModel().onClickField(
            mainWorkflowAnalyticsName(), "where_to"
        )
        event(Destination)
    }

    override fun onCloseOnboarding() {
        provider.analyticsModel().onClick(PresenterKey.ON_BOARDING.analyticsName, "x_to_close")
        event(OnBoardingHidden)
    }

    override fun onSignIn() {
        provider.analyticsModel().onClick(PresenterKey.ON_BOARDING.analyticsName, "sign_in")
        event(SignIn)
    }

    override fun onSignUp() {
        provider.analyticsModel().onClick(PresenterKey.ON_BOARDING.analyticsName, "sign_up_now")
        event(SignUp)
    }

    override fun onSwipe(screenName: String, direction: String) {
        provider.analyticsModel().onEvent(screenName, "swipe", "user", "screen_object_name" to direction)
    }

    override fun onPickupMarkerClicked() {
        // Starts the ride workflow at Destination unless one is already running.
        if (!AppDirector.workflowExists(WorkflowKey.RIDE)) startWorkflow(WorkflowKey.RIDE, InitialState.Destination)
    }

    private fun introTimer() {
        // Fires once after 2 s on the main thread; the HideIntro broadcast is what ends the
        // splash.
        timerDisposable = Observable.timer(2, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                sendGlobalEvent(HideIntro)
            }
    }

    private fun routePresenter(): RoutePresenter {
        // The subject is seeded with the location model's current route before the presenter is
        // built, so each new editor starts from the latest route.
        routeDetails.onNext(provider.locationModel().getRouteDetails())
        return RoutePresenter(
            false,
            true,
            routeDetails,
            provider.addressModel(),
            provider.serviceRegionModel(),
            provider.locationModel(),
            provider.analyticsModel(),
            provider.sharedModel(),
            this

        )
    }

    /**
     * New presenter on each FILTER lookup, working on the drive model's active filters.
     */
    private fun filterPresenter() = FilterPresenter(provider.driveModel(), this)

    /**
     * Each check subscribes on its own, so their results can arrive in any order; restoreRental
     * also starts the customer channel once it finishes.
     */
    private fun initialChecks() {
        checkAgreement()
        restoreRental()
        restoreRide()
        checkPayment()
        checkLicense()
        checkNotifications()

    }

    private fun subscribePushNotifications( ) {
        // A failed ID request is logged and ends here; a null result or a null token is silently
        // skipped.
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.getInstanceId()
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(this::class.simpleName ?: "Anonymous", "getInstanceId failed", task.exception)
                    return@addOnCompleteListener
                }

                task.result?.let {
                    it.token?.let {
                        onSuccessPushNotifications(it)
                    }
                }


            }
    }

    @VisibleForTesting
    fun onSuccessPushNotifications(fcmToken: String) {
        Log.d(this::class.simpleName ?: "Anonymous", "FCM token received")
        provider.customerProfile().saveFCMToken(fcmToken)
        provider.pubnubClient().listenToPushNotifications(fcmToken)
    }

    @VisibleForTesting
    fun unsubscribePushNotifications() {
        provider.pubnubClient().stopListeningPushNotifications(provider.customerProfile().fcmToken)
        provider.customerProfile().saveFCMToken("")
    }

    @SuppressLint("CheckResult")
    private fun checkNotifications() {
        // Broadcasts are observed for the user's last known location; only Banner messages pass,
        // and each one is shown on the main thread. The latest stored notification is also fetched
        // once.
        provider.locationModel()
            .getLastLocation()
            .flatMapObservable { provider.customerModel().observeBroadcasts(it.toLatLng()) }
            .filter { it is Banner }
            .map { it as Banner }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({  handleBanner(it) },
                { log(it, this::class.simpleName ?: "Anonymous", "error receiving message from broadcast channel") })

        getLatestNotification()
    }

    private fun handleBanner(banner: Banner) {
        // A SHOW banner is tagged with the current time in milliseconds, so repeated SHOW messages
        // add separate banners rather than replacing one; DISMISS clears every banner, including
        // any payment or license banner.
        when (banner.getAction()) {
            NotificationAction.SHOW -> {
                val bannerData = BannerData(banner.getText(), null, iconRes = R.drawable.ic_notification_warning)
                provider.androidModel().showBannerItem(System.currentTimeMillis().toString(), bannerData)
            }
            NotificationAction.DISMISS -> {
                provider.androidModel().clearBannerItems()
            }
            else -> Unit
        }
    }

    private fun getLatestNotification() {
        // A Banner goes to handleBanner, a WebView to the map presenter; any other message type is
        // ignored.
        provider.customerModel().getLatestNotification()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it is Banner) {
                    handleBanner(it)
                }else if (it is WebView){
                    mapPresenter.showWebView(it)
                }
            },{
                log(it, this::class.simpleName ?: "Anonymous", "error receiving message from broadcast channel")
            })
    }

    internal fun restoreRide() {
        // Only the first trip value is used. New reopens the ride panel and resumes the search;
        // Matched, Arrived and Riding reopen it and start the trip workflow; Finished opens the
        // ride workflow at its TripFinished state; other trips do nothing.
        provider.rideModel()
            .getTrip()
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({trip ->
                when (trip) {
                    is Trip.New -> {
                        onShowRide()
                        ridePresenter.restoreRequest(trip)
                    }
                    is Trip.Matched, is Trip.Arrived, is Trip.Riding -> {
                        onShowRide()
                        onStartTrip()

                    }
                    is Trip.Finished -> {
                        startWorkflow(WorkflowKey.RIDE, InitialState.TripFinished(trip))
                    }
                    else -> Unit
                }
            },{
                log(it, this::class.simpleName ?: "Anonymous", "restoreRide")
            })

    }

    internal fun restoreRental(){
        // When the datastore holds a rental, its first stored value is used; otherwise the model
        // fetches the latest rental.
        val ratelSingle = when(provider.rentalDatastore().hasRental()) {
            true -> provider.rentalModel().getRental().firstOrError()
            else -> provider.rentalModel().getLatestRental()
        }
        ratelSingle
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // Runs on success or on error, so the customer channel is watched whether or not a
                // rental was found.
                observeCustomerChannel()
            }
            .subscribe({rental: Rental ->
                when (rental) {
                    is Requested, is Reserved, is Booked, is Parked -> {
                        // Only these four rental states have a car to put back on the map.
                        restoreSelectedCar()
                    }

                    else -> Unit
                }

            },{
                log(it, this::class.simpleName ?: "Anonymous", "restoreCurrentRental")
            })

    }

    private fun restoreSelectedCar() {
        // doFinally runs after success or failure, so the map enters rental mode and a workflow is
        // started even when the car fetch fails; only a successful fetch sets the selected car.
        provider.rentalModel().fetchRentedCar()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                mapPresenter.startRental()
                // A scheduled rental's held car is picked up in its own workflow.
                if (provider.rentalDatastore().scheduledRequestId != null) {
                    if (AppDirector.workflowExists(WorkflowKey.SCHEDULED_DRIVE).not()) startWorkflow(WorkflowKey.SCHEDULED_DRIVE)
                } else if (AppDirector.workflowExists(WorkflowKey.DRIVE_RESERVATION).not()) {
                    // Each workflow is started only if it is not already running.
                    startWorkflow(WorkflowKey.DRIVE_RESERVATION, DriveReservationWorkflow.Goal.RESTORE)
                }
            }
            .subscribe({
                provider.driveModel().setSelectedCar(it)
            },{
                log(it, this::class.simpleName ?: "Anonymous", "couldn't get car associated with rental")
            })
    }

    @VisibleForTesting
    fun checkPayment() {
        // If payment is expired or invalid then we bypass endpoint call and send prompt
        if (provider.customerProfile().isPaymentExpired() || provider.customerProfile().isPaymentInvalid()) {
            showUpdateBanner(true, false)
        } else {
            // Empty lists are filtered out and show nothing. Cards count only if they are valid
            // and in use; with none, the card is marked invalid and the update banner is shown,
            // and otherwise the first such card may get a reminder.
            provider.customerModel().isPaymentUpdateNeeded()
                .observeOn(AndroidSchedulers.mainThread())
                .filter { it.isNotEmpty() }
                .subscribe({
                    val validCards = it.filter { it.is_valid && it.in_use }
                    if (validCards.isEmpty()) {
                        provider.customerProfile().setAccountItemInvalid("payment_invalid", true)
                        showUpdateBanner(true, false)
                    } else {
                        val card = validCards[0]
                        if (isExpirationWithinWindow(card)) {
                            // The reminder date is a Calendar set from the card's year and month
                            // with day 1.
                            val myCalendar = Calendar.getInstance()
                                .apply {
                                    set(card.expiry_year, card.expiry_month, 1)
                                }
                            showReminderBanner(true,false,myCalendar.time)
                        }
                    }
                }, {
                    log(it, this::class.simpleName ?: "Anonymous")
                })
        }
    }

    private fun checkLicense() {
        // If license is expired then we bypass endpoint call and send prompt
        if (provider.customerProfile().isLicenseExpired()) {
            // A locally stored expired flag skips the call and shows the update banner.
            showUpdateBanner(false, true)
        } else {
            provider.customerModel().getLicenseInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only a verified license is checked; its expiry date is parsed as yyyy-MM-dd.
                    if (it.is_license_verified == true) {
                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        val licenseDate = sdf.parse(it.license_expiry_date)
                        val todaysDate = Date()

                        // Past expiry marks the license expired and shows the update banner;
                        // otherwise, from 30 days before expiry, a reminder is shown. Example:
                        // expiry 20 days ahead puts the prompt date 10 days ago, giving a
                        // reminder; expiry 40 days ahead puts it 10 days ahead, giving nothing.
                        if (todaysDate.after(licenseDate)) {
                            provider.customerProfile().setAccountItemExpired("update_license", true)
                            showUpdateBanner(false, true)
                        } else if (todaysDate.after(licenseDate.expirationPrompt())) {
                            showReminderBanner(false,true,licenseDate)
                        }
                    }

                }, {
                    log(it, this::class.simpleName ?: "Anonymous")
                })

        }
    }

    @VisibleForTesting
    fun isExpirationWithinWindow(cc: PaymentDetail): Boolean {
        val today = LocalDate.now()
        val expirationDate = LocalDate.of(cc.expiry_year, cc.expiry_month, 1)
        return ChronoUnit.DAYS.between(today, expirationDate) < 30
    }

    /**
     * The date 30 days before this one, used as the start of the license reminder window.
     */
    private fun Date.expirationPrompt() = Calendar.getInstance()
        .apply {
            time = this@expirationPrompt
            add(Calendar.DATE, -30)
        }.time

    /**
     * Whole days from now until this date; TimeUnit.convert truncates, so 36 hours ahead gives 1,
     * and a past date gives zero or a negative count.
     */
    private fun Date.daysUntil() = TimeUnit.DAYS.convert(this.time - Date().time, TimeUnit.MILLISECONDS)

    /**
     * Payment wins when both flags are set, and neither flag shows nothing. The banner button
     * broadcasts UpdatePayment or UpdateLicense, which onGlobalEvent turns into pushing the
     * matching screen, and hides all banners. The payment banner refreshes both service buttons,
     * while the license banner refreshes only the drive button.
     */
    private fun showUpdateBanner(payment: Boolean, license: Boolean) {
        if (payment) {
            val bannerText = provider.androidModel().getString(R.string.banner_update_card)
            val btnText = provider.androidModel().getString(R.string.banner_payment_action)
            val bannerData = BannerData(bannerText, btnText, {
                sendGlobalEvent(UpdatePayment)
                provider.androidModel().hideAllBannerItems()
            }, R.drawable.ic_notification_warning)
            provider.androidModel().showBannerItem("update_payment", bannerData)
            drivePresenter.checkRequestButtonText()
            ridePresenter.rideRequestButtonText()
        } else if (license) {
            val bannerText = provider.androidModel().getString(R.string.banner_update_license)
            val btnText = provider.androidModel().getString(R.string.banner_license_action)
            val bannerData = BannerData(bannerText, btnText, {
                sendGlobalEvent(UpdateLicense)
                provider.androidModel().hideAllBannerItems()
            }, R.drawable.ic_notification_warning)
            provider.androidModel().showBannerItem("update_license", bannerData)
            drivePresenter.checkRequestButtonText()
        }
    }

    /**
     * Uses the same tags as the update banners, with the days left from daysUntil placed in the
     * text. checkPayment does not pass last_four, so the default is used.
     */
    private fun showReminderBanner(payment: Boolean, license: Boolean, expiry: Date, last_four:String = "") {

        if (payment) {
            val bannerText = provider.androidModel().getString(R.string.credit_card_update_reminder,last_four,expiry.daysUntil())
            val btnText = provider.androidModel().getString(R.string.banner_license_action)
            val bannerData = BannerData(bannerText, btnText, {
                sendGlobalEvent(UpdatePayment)
                provider.androidModel().hideAllBannerItems()
            }, R.drawable.ic_notification_warning)
            provider.androidModel().showBannerItem("update_payment", bannerData)
            drivePresenter.checkRequestButtonText()
        } else if (license) {
            val bannerText = provider.androidModel().getString(R.string.drivers_license_update_reminder,expiry.daysUntil())
            val btnText = provider.androidModel().getString(R.string.banner_license_action)
            val bannerData = BannerData(bannerText, btnText, {
                sendGlobalEvent(UpdateLicense)
                provider.androidModel().hideAllBannerItems()
            }, R.drawable.ic_notification_warning)
            provider.androidModel().showBannerItem("update_license", bannerData)
            drivePresenter.checkRequestButtonText()
        }
    }

    /**
     * Subscription opened through ifNullOrDisposed with the current disposable; messages are not
     * acted on here, and only errors are logged.
     */
    private fun observeCustomerChannel() = ifNullOrDisposed(customerChannelDisposable) {
        customerChannelDisposable = provider.customerModel().observeCustomerEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, {
                log(it, this::class.simpleName ?: "Anonymous", "error receiving message from customer channel")
            })
    }

    /**
     * Example: from EDIT_ADDRESS_DRIVE it takes three Undos, going to ROUTE_DETAILS_DRIVE, then
     * DRIVE, then MAP. A state with no Undo transition, such as FILTER, stops the loop where it
     * is.
     */
    internal fun popStateToMap() {
        // Undo until the map is reached or no further transition is possible
        while (stateMachine.currentState != State.MAP) {
            if (event(Undo) == EventResult.NO_TRANSITION) {
                break
            }
        }
    }

    @VisibleForTesting
    fun checkAgreement() {
        // Runs only if a logged-in user is on an agreement version that differs from the server's
        // terms version and is not 0, and has registered for ride or is verified for drive.
        // Example: user 3, server 4, registered, gives Agreement; user 0 gives nothing. Agreement
        // has transitions only from MAP, RIDE and DRIVE.
        provider.systemModel().getSystemSettings()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val customerProfileServices = provider.customerProfile()
                val userVersion = customerProfileServices.agreementVersion
                val minVersion = customerProfileServices.hasRegisteredForRide() || customerProfileServices.driveStatus == DriveEligibilityStatus.VERIFIED

                if (provider.authModel().isLoggedIn()) {
                    // check the agreement version if user is already logged in and if they have registered for ride or a verified drive status
                    if (userVersion != it.termsOfServiceVersion && userVersion != 0 && minVersion) {
                        event(Agreement)
                    }
                }
            },{
                log(it, this::class.simpleName ?: "Anonymous", "fail to fetch license agreement")
            })
    }

    /**
     * With the ride panel open, the ride initial screen name is used; otherwise the map
     * presenter's analytics name is used.
     */
    private fun mainWorkflowAnalyticsName() : String {
        val key = PresenterKey.MAP.analyticsName
        val eventName = if (stateMachine.currentState == State.RIDE) {
            AnalyticsScreenName.RIDE_INITIAL_SCREEN.value
        } else {
            key
        }
        return eventName
    }
}

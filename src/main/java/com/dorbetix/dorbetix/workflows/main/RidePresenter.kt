/*
 * Drives the ride panel through Rx subjects that the view observes (button text, ride state,
 * errors, panel and dialogs), and passes user choices to RideEvents. rideState goes from Default
 * to Searching when a trip is created or restored, and back to Default when the search ends, fails
 * or is cancelled. While it is Searching, back opens the cancel dialog, and the state is saved and
 * restored with the bundle. onAttach starts ETA polling, follows route details for the button text
 * and uses any deep-link destination stored by MainWorkflow. Creating, searching and cancelling a
 * trip each keep their own disposable and go through ifNullOrDisposed.
 */
package com.dorbetix.dorbetix.workflows.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.newrelic.agent.android.NewRelic
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.AuthModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.RouteDetails
import com.dorbetix.model.business.SLRideModel
import com.dorbetix.model.business.Trip
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.AnalyticsScreenName
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.ui.custom.DialogStatus
import com.dorbetix.dorbetix.workflows.main.RideState.Default
import com.dorbetix.dorbetix.workflows.main.RideState.Searching
import com.dorbetix.dorbetix.workflows.shared.toAddress
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit
import retrofit2.HttpException

/**
 * Bundle key for rideState; onSaveState and onRestoreState write the same string as a literal.
 */
private val RIDE_STATE = "ride_state"


class RidePresenter(
        private val rideModel: RideModel,
        private val authModel: AuthModel,
        private val customerModel: CustomerModel,
        private val profileService: CustomerProfileService,
        private val analyticsModel: AnalyticsModel,
        private val locationModel: LocationModel,
        private val androidModel: AndroidModel,
        handler: RideEvents) : BasePresenter<RideEvents>(handler), RideViewCallbacks {


    val rideEta = rideModel.observeEta()
    val fareEstimate = rideModel.observeFareEstimate()
    /**
     * Holds a string resource id chosen by rideRequestButtonText; as a BehaviorSubject, it gives a
     * late subscriber the latest text.
     */
    val requestButtonText = BehaviorSubject.create<Int>()
    val rideState = BehaviorSubject.createDefault(RideState.Default)
    val errorMessage = PublishSubject.create<Any>()
    val panelState = PublishSubject.create<PanelState>()
    val showCancelDialog = BehaviorSubject.createDefault(false)
    val dialogStatus = PublishSubject.create<DialogStatus>()
    /**
     * cache() shares one upstream subscription and replays the items it has seen to every later
     * subscriber.
     */
    val routeDetails = rideModel.observeRouteDetails().cache()

    private var tripDisposable: Disposable? = null
    private var createTripDisposable: Disposable? = null
    private var cancelTripDisposable: Disposable? = null
    /**
     * Last route seen from routeDetails, read by rideRequestButtonText to choose between
     * enter-destination and request.
     */
    private var internalRouteDetails: RouteDetails? = RouteDetails()

    fun updateSlidingPanel(): Observable<PanelState> {
        return panelState
    }

    fun onRideSelected() {
        panelState.onNext(EXPANDED)
    }

    override fun onAttach() {
        // The ETA is fetched again 1 minute after each completion, and 30 s after each failure;
        // only a present ETA reaches updateMarkers.
        val rideDisposable = rideModel.getEta().repeatWhen { completed ->
            completed.delay(1, TimeUnit.MINUTES)
        }.retryWhen { error ->
            // wait before resubscribing after a failure
            error.flatMap {
                Flowable.timer(30, TimeUnit.SECONDS)
            }
        }.subscribe(
                { rideEta ->
                    if (rideEta.isPresent) {
                        handler.updateMarkers(rideEta.valueOrNull)
                    }
                },
                { NewRelic.recordHandledException(Exception(it)) }
        )
        addDisposable(rideDisposable)

        rideRequestButtonText()

        // The button's text follows the route: a destination turns "enter destination" into "request".
        addDisposable(routeDetails.subscribe {
            internalRouteDetails = it
            rideRequestButtonText()
        })

        // Resumes the trip search when the state was Searching, for example after onRestoreState
        // ran before attach.
        restoreRideState(rideState.value)

        val deeplinkDestination = androidModel.getDefaultSharedPreferences().getString("deeplink.ride", "")

        if (deeplinkDestination.isNotEmpty()) {
            // The stored value is cleared before the lookup, so each deep-link destination is used
            // once.
            androidModel.getDefaultSharedPreferences().edit().putString("deeplink.ride", "").apply()

            val destinationDisposable = locationModel.getAutocompletePredictions(deeplinkDestination)
                .subscribe({
                    when {
                        // The first autocomplete prediction becomes the route's destination; no
                        // prediction just logs.
                        it.isNotEmpty() -> locationModel.setRouteDetails(RouteDetails(dst = it.first().toAddress()))
                        else -> Log.d("deeplink", "Ride Destination not returned")
                    }
                }, {
                    Log.d("deeplink", "Error thrown :${it.localizedMessage}")
                })

            addDisposable(destinationDisposable)
        }
    }

    override fun onDetach() {
        // Disposes the trip, create and cancel subscriptions after the base detach; subscriptions
        // added with addDisposable are left to the base class.
        super.onDetach()
        tripDisposable?.dispose()
        createTripDisposable?.dispose()
        cancelTripDisposable?.dispose()
    }

    override fun onSaveState(outState: Bundle) {
        // The enum's name is written so that RideState.valueOf can read it back.
        rideState.value?.let { outState.putString("ride_state", it.toString()) }
    }

    override fun onRestoreState(state: Bundle) {
        val restoredState = state.getString("ride_state")
        if (!restoredState.isNullOrEmpty()) {
            restoreRideState(RideState.valueOf(restoredState!!))
        }
    }

    private fun restoreRideState(rideState: RideState?) {
        // Only Searching needs work on restore: the trip search is started again.
        when (rideState) {
            Searching -> searchForTrip()
            else -> Unit
        }
    }

    override fun handleBack(): Boolean {

        // While searching, back is consumed and the cancel dialog is shown instead; every other
        // state defers to the base handling.
        when (rideState.value) {
            Default -> return super.handleBack()
            Searching -> {
                showCancelDialog()
                return true
            }
            else -> Unit
        }
        return super.handleBack()
    }

    fun rideRequestButtonText() {
        val hasRegisteredRide = customerModel.hasRegisteredRide()
        // Branches are tried in order, so an expired card beats the route check. Example: logged
        // in, registered, valid card and a route with a destination gives ride_button_request;
        // without the destination it gives ride_button_enter_destination; logged in but not
        // registered gives ride_button_no_registration.
        val text = when {
            !authModel.isLoggedIn() -> R.string.ride_button_no_login
            hasRegisteredRide && profileService.isPaymentExpired() -> R.string.update_card_cta_ride
            hasRegisteredRide && internalRouteDetails?.dst == null -> R.string.ride_button_enter_destination
            hasRegisteredRide && internalRouteDetails?.dst != null -> R.string.ride_button_request
            else -> R.string.ride_button_no_registration
        }

        requestButtonText.onNext(text)
    }

    fun enterDestinationClicked() {
        val hasRegisteredRide = customerModel.hasRegisteredRide()
        val loggedIn = authModel.isLoggedIn()

        // Same order as the button text: login, then an expired card, then registration.
        when {
            loggedIn && hasRegisteredRide && profileService.isPaymentExpired() -> handler.updatePayment()
            loggedIn && hasRegisteredRide -> handler.onEnterDestination()
            loggedIn && !hasRegisteredRide -> handler.onCompleteRegistration()
            else -> handler.onLoginClick()
        }
    }

    fun rideRequestClicked() {
        val hasRegisteredRide = customerModel.hasRegisteredRide()

        // The request is tracked for every tap, before login or registration is checked.
        trackRideRequest()
        when {
            !authModel.isLoggedIn() -> handler.onLoginClick()
            authModel.isLoggedIn() && hasRegisteredRide && profileService.isPaymentExpired() -> handler.updatePayment()
            !hasRegisteredRide -> refreshCustomer()
            else -> createTrip()
        }
    }

    @SuppressLint("CheckResult")
    private fun refreshCustomer() {
        addDisposable(customerModel.currentCustomerProfile()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    when {
                        customerModel.hasRegisteredRide() -> rideRequestClicked()
                        it.validPayment && !profileService.isCurrentAgreementUpToDate()
                                && it.phoneVerified && !it.isBlocked -> handler.updateTOS()
                        else -> handler.onCompleteRegistration()
                    }
                    rideRequestButtonText()
                }, {
                    log(it, this::class.simpleName ?: "Anonymous", "failed to get fetch customer")
                }))
    }

    fun restoreRequest(trip: Trip) {
        // Applies the saved trip's state first, then starts watching the trip.
        handleRideState(trip)
        searchForTrip()
    }

    private fun createTrip() {
        ifNullOrDisposed(createTripDisposable) {
            // Searching is set before the request so the panel shows the search while it is in
            // flight. On success it stays Searching and the trip stream is watched. On failure it
            // returns to Default: NoSuchElementException sends the user to destination entry,
            // HttpException is recorded, any other error shows its message or "Unknown error", and
            // every error is logged.
            rideState.onNext(Searching)
            createTripDisposable = rideModel.createTrip()
                    .subscribe(
                            {
                                rideState.onNext(Searching)
                                searchForTrip()
                            },
                            {
                                rideState.onNext(Default)

                                when (it) {
                                    is NoSuchElementException -> {
                                        handler.onEnterDestination()
                                    }
                                    is HttpException -> {
                                        log(it, this::class.simpleName ?: "Anonymous", it.toString())
                                        NewRelic.recordHandledException(it)
                                    }
                                    else -> {
                                        errorMessage.onNext(it.message ?: "Unknown error")
                                    }
                                }

                                log(it, this::class.simpleName ?: "Anonymous", "ride request")
                            }
                    )
        }
    }

    // region TripDisposable
    internal fun searchForTrip() {
        ifNullOrDisposed(tripDisposable) {
            // Every trip update goes to handleRideState on the main thread, until finishSearch
            // disposes the subscription.
            tripDisposable = rideModel.getTrip()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                handleRideState(it)
                            })
        }
    }

    internal fun handleRideState(trip: Trip) {
        // Finished ends the search; None shows NoDriver and ends it; New keeps Searching; Matched,
        // Arrived and Riding end the search and start the trip through the handler.
        when (trip) {
            is Trip.Finished -> finishSearch()
            is Trip.None -> {
                errorMessage.onNext(NoDriver)
                finishSearch()
            }
            is Trip.New -> {
                rideState.onNext(Searching)
            }
            is Trip.Matched, is Trip.Arrived, is Trip.Riding -> {
                finishSearch()
                handler.onStartTrip()
            }
            else -> Unit
        }
    }

    /**
     * Called from inside the trip subscription's own callback, so it disposes the subscription
     * that is delivering the update.
     */
    private fun finishSearch() {
        this.rideState.onNext(Default)
        tripDisposable?.dispose()
        Log.d(this::class.simpleName ?: "Anonymous", "Trip disposed")
    }
    // endregion

    // region Cancel Dialog

    fun showCancelDialog() {
        showCancelDialog.onNext(true)
    }

    fun hideCancelDialog() {
        showCancelDialog.onNext(false)
    }

    fun cancelTrip(){
        // The state is captured before the call so that a failed cancel can restore it. The dialog
        // goes from Loading to Success or Error; on success the search is disposed, the state
        // returns to Default, the cancel is tracked and the handler is told.
        val previousState = rideState.value

        ifNullOrDisposed(cancelTripDisposable){
            dialogStatus.onNext(DialogStatus.Loading)
            cancelTripDisposable = rideModel.cancelTrip()
                    .subscribe({
                        dialogStatus.onNext(DialogStatus.Success)
                        tripDisposable?.dispose()
                        rideState.onNext(Default)
                        analyticsModel.trackFbEvent("ride_cancellation")
                        handler.onTripCancelled()
                    }, {
                        dialogStatus.onNext(DialogStatus.Error)
                        previousState?.let { rideState.onNext(it) }
                        Log.e(this::class.simpleName ?: "Anonymous", "Couldn't cancel trip")
                    })
        }
    }

    // endregion

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun trackRideRequest() {
        analyticsModel.trackFbEvent("ride_request")
        analyticsModel.trackTuneEvent("ride_request")
    }

    //region RideViewCallbacks

    override fun onRideCancelClosed() {
        analyticsModel.onClick(AnalyticsScreenName.RIDE_CANCEL_CANCELLED.value, "x_to_close", "button", "ride_cancel_time" to System.currentTimeMillis().toString())
    }

    override fun onRideCancelYes() {
        analyticsModel.onClick(AnalyticsScreenName.RIDE_CANCEL_CANCELLED.value, "yes", "button", "ride_cancel_time" to System.currentTimeMillis().toString())
    }

    override fun onRideCancelNo() {
        analyticsModel.onClick(AnalyticsScreenName.RIDE_CANCEL_CANCELLED.value, "no", "button", "ride_cancel_time" to System.currentTimeMillis().toString())
    }

    override fun noDriverClose() {
        analyticsModel.onClick(AnalyticsScreenName.RIDE_NO_DRIVERS.value, "x_to_close")
    }

    override fun noDriverTryAgain() {
        analyticsModel.onClick(AnalyticsScreenName.RIDE_NO_DRIVERS.value, "try_again")
    }

    override fun noDriverScheduleYourRide() {
        analyticsModel.onClick(AnalyticsScreenName.RIDE_NO_DRIVERS.value, "schedule_your_ride")
    }

    //endregion

    fun storePanelState(panelState: PanelState?) {
        // EXPANDED maps to OPEN and COLLAPSED to CLOSED; any other state, null included, maps to
        // UNKNOWN, and the result is stored in the ride model.
        when (panelState) {
            EXPANDED -> SLRideModel.PanelState.OPEN
            COLLAPSED -> SLRideModel.PanelState.CLOSED
            else -> SLRideModel.PanelState.UNKNOWN
        }.also { rideModel.setPanelState(it) }
    }
}

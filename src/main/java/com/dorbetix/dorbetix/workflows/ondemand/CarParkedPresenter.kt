/*
 * Runs the hold and parked-car screen by following the rental stream and turning each rental state
 * into view state on subjects: hold-panel state, control-panel visibility, a ticking clock,
 * dialogs and signal-button enablement. onAttach starts the rental subscription and caches the
 * selected car; onDetach disposes them with the timer and proximity watch. A Reserved rental
 * starts a countdown to its end time; when it completes, the panel shows Expired while a second
 * rental subscription waits for the timeout cancellation to show a banner. Parked swaps in a
 * count-up clock and forces the control panel on.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import android.location.Location
import android.os.Bundle
import android.util.Log
import android.util.NoSuchPropertyException

import com.google.maps.android.SphericalUtil
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.BannerData
import com.dorbetix.model.business.Booked
import com.dorbetix.model.business.Cancelled
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.Ended
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.Parked
import com.dorbetix.model.business.Rental
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.business.Requested
import com.dorbetix.model.business.Reserved
import com.dorbetix.model.business.RouteDetails
import com.dorbetix.model.business.SignalType
import com.dorbetix.model.business.SystemModel
import com.dorbetix.model.business.Unknown
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.clients.RNException
import com.dorbetix.model.thirdparty.ForterAction
import com.dorbetix.model.thirdparty.ForterModel
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.model.util.retryHandler
import com.dorbetix.model.util.METERS_TO_FEET
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.toLatLng
import com.dorbetix.dorbetix.ui.custom.CountDownTo
import com.dorbetix.dorbetix.ui.custom.CountUpFrom
import com.dorbetix.dorbetix.ui.custom.DialogStatus
import com.dorbetix.dorbetix.ui.custom.TimeTicker
import com.dorbetix.dorbetix.ui.ondemand.HoldPanelState

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject

import java.util.concurrent.TimeUnit

/**
 * Dialog keys; NO_RENTAL and NO_SIGNALS carry the same text that onSignalClicked passes to
 * showDialog as literals, so the two must keep matching.
 */
const val END_TRIP = "END_TRIP"
const val CANCEL_RENTAL = "CANCEL_RENTAL"
const val LOCK_RENTAL = "LOCK_RENTAL"
const val NO_RENTAL = "NO_RENTAL"
const val NO_SIGNALS = "NO_SIGNALS"

/**
 * Its value is the bundle key that onSaveState and onRestoreState write as a literal, so all three
 * must change together.
 */
private const val STATE_SHOW_CONTROL_PANEL = "STATE_CONTROL_PANEL"
/**
 * Same 5000 ms threshold that isReasonableEndTime spells out inline.
 */
private const val MINIMUM_RESERVATION_DURATION = 5000
/**
 * Same text as the banner tag passed to showBannerItem in both expiry paths.
 */
private const val RESERVATION_EXPIRED_TAG = "reservationExpired"
/**
 * Its value is the bundle key used as a literal when saving and restoring the hold-panel state.
 */
private const val STATE_HOLD_CAR_STATUS = "HOLD_CAR_STATUS"

class CarParkedPresenter(
        private val rentalModel: RentalModel,
        private val driveModel: DriveModel,
        private val customerModel: CustomerModel,
        private val locationModel: LocationModel,
        private val systemModel: SystemModel,
        private val androidModel: AndroidModel,
        val rental: SingleSubject<DriveCar>,
        private val analyticsModel: AnalyticsModel,
        private val forter: ForterModel,
        handler: CarParkedEvents) : BasePresenter<CarParkedEvents>(handler) {

    val showControlPanel = BehaviorSubject.create<Boolean>()
    val tickTime = BehaviorSubject.create<Long>()
    val signalEnabled = BehaviorSubject.create<Boolean>()
    /**
     * Emits dialog keys such as NO_RENTAL and NO_SIGNALS for the view to show.
     */
    val showDialog = PublishSubject.create<String>()
    val dialogStatus = PublishSubject.create<DialogStatus>()
    val showRentalOrFailure = BehaviorSubject.create<HoldPanelState>()
    val showRentalFailure = BehaviorSubject.create<RNException>()

    /**
     * Last rental event seen; controlPanelVisibility reads it to treat a Booked rental as in range
     * at any distance.
     */
    private var rentalState: Rental = Unknown
    /**
     * Starts true so the first Reserved event sends the destination to the car; nothing sets it
     * back, so later Reserved events skip the send for this presenter's lifetime.
     */
    private var sawRequested = true
    /**
     * Not set within this class; when true, a Reserved event shows PinRequested instead of
     * Reserved.
     */
    var pinRequested = false

    private var rentalDisposable: Disposable? = null
    private var controlPanelDisposable: Disposable? = null
    private var expiredObserver: Disposable? = null
    /**
     * Holds a CountDownTo during a reservation or a CountUpFrom once parked, and both feed the
     * same tickTime subject.
     */
    private var timer: TimeTicker? = null
    /**
     * -1 means no end time yet, so the first real end time always differs and is stored.
     */
    private var reservationEndTime: Long = -1L

    private var selectedCar: DriveCar? = null
    private var selectedCarDisposable: Disposable? = null

    /**
     * Pushes a changed end time into a running countdown; the safe cast skips a CountUpFrom or
     * null timer. On the first Reserved event startCountdown has just built the timer, so this
     * call passes it the same value and records it.
     */
    private fun setReservationEndTime(value: Long) {
        if (reservationEndTime != value) {
            (timer as? CountDownTo)?.update(value)
            reservationEndTime = value
        }
    }

    /**
     * Set when the user cancels the hold and reset on attach; a non-expired Cancelled event shows
     * Success only while it is true.
     */
    var isCancelling = false

    val routeDetails: Observable<RouteDetails> = locationModel
            .observeRouteDetails()

    override fun onAttach() {
        isCancelling = false
        // Hides the control panel until a rental event decides otherwise.
        showControlPanel.onNext(false)

        observeRental()

        // Disposing the old car subscription first keeps a repeated attach from adding a second
        // one.
        selectedCarDisposable?.dispose()
        selectedCarDisposable = rental.subscribe { car -> selectedCar = car }
    }

    /**
     * Monitoring stops before the base class detaches.
     */
    override fun onDetach() {
        stopMonitoringRental()
        super.onDetach()
    }

    override fun onSaveState(outState: Bundle) {
        if (showControlPanel.hasValue())
            // The `!!` cannot fail here because hasValue was checked just above.
            outState.putBoolean("STATE_CONTROL_PANEL", showControlPanel.value!!)

        if (showRentalOrFailure.hasValue()) {
            // HoldPanelState is stored with putSerializable, so it must stay Serializable for this
            // save and the cast on restore.
            outState.putSerializable("HOLD_CAR_STATUS", showRentalOrFailure.value)
        }
    }

    override fun onRestoreState(state: Bundle) {
        if (state.containsKey("STATE_CONTROL_PANEL"))
            showControlPanel.onNext(state.getBoolean("STATE_CONTROL_PANEL"))

        if (state.containsKey("HOLD_CAR_STATUS")) {
            showRentalOrFailure.onNext(state.getSerializable("HOLD_CAR_STATUS") as HoldPanelState)
        }
    }

    fun onSignalClicked() {
        // Disables the button at once so repeated taps don't send more flash requests while one is
        // in flight.
        signalEnabled.onNext(false)


        // Failures go through retryHandler before reaching the error callback, and each retry is
        // logged with its attempt number.
        addDisposables(rentalModel.sendSignal(SignalType.FLASH_LIGHTS).retryWhen { error ->
            retryHandler(error, 4, 3) { e, attempt ->
                Log.i(this::class.simpleName ?: "Anonymous", "retry signal attempt $attempt - ${e.message}")
            }
        }.subscribe({
            // Re-enable the signal button after a short pause
            addDisposables(Observable.timer(3, TimeUnit.SECONDS).subscribe {
                signalEnabled.onNext(true)
            })
        }, {
            // The error type picks the outcome: NoSuchPropertyException and
            // IndexOutOfBoundsException open a dialog and leave the button disabled, while any
            // other error re-enables it immediately.
            when (it) {
                is NoSuchPropertyException -> {
                    showDialog.onNext("NO_RENTAL")
                }
                is IndexOutOfBoundsException -> {
                    showDialog.onNext("NO_SIGNALS")
                }
                else -> {
                    // Unknown failure case
                    signalEnabled.onNext(true)
                }
            }
        }))
    }

    /**
     * Locking is only forwarded for Booked and Parked; the second argument to onLock is true only
     * for Parked.
     */
    fun onLockClicked(state: HoldPanelState) {
        when (state) {
            HoldPanelState.Booked,
            HoldPanelState.Parked -> {
                handler.onLock(false, state == HoldPanelState.Parked)
            }
            else -> { Log.w(this::class.simpleName ?: "Anonymous", "should not be able to click unlock in state $state") }
        }
    }

    /**
     * Success is not emitted from this subscription; it arrives when handleRentalEvent sees a
     * non-expired Cancelled while isCancelling is true, so only errors are reported here.
     */
    fun onHoldCancelled() {
        dialogStatus.onNext(DialogStatus.Loading)
        timer?.disposeTimer()
        isCancelling = true
        addDisposable(rentalModel.cancelRental()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {
                    it.log(this::class.simpleName ?: "Anonymous")
                    dialogStatus.onNext(DialogStatus.Error)
                }))

        // Tracking runs as soon as the request is made, whatever its outcome.
        forter.trackActionTap(ForterAction.CANCEL_HOLD)
        analyticsModel.trackFbEvent("drive_hold_cancellation")
    }

    /**
     * Analytics records the tap before the state check, so even a rejected click is counted.
     */
    fun onUnlockClicked(state: HoldPanelState) {
        analyticsModel.onDoorUnlocked(selectedCar)
        // Reserved and PinRequested go to the damage check first, while Booked and Parked unlock
        // directly.
        when (state) {
            HoldPanelState.Reserved,
            HoldPanelState.PinRequested -> {
                handler.lookForDamage()
            }
            HoldPanelState.Booked,
            HoldPanelState.Parked-> {
                handler.onUnlock()
            }
            else -> { Log.w(this::class.simpleName ?: "Anonymous", "should not be able to click unlock in state $state") }
        }
    }

    fun logCancelHold() {
        forter.onCancelHold()
    }

    /**
     * doOnError shows a toast only for RNException; the error then still reaches the logging
     * callback, and the stream ends with no retry.
     */
    private fun observeRental() = ifNullOrDisposed(rentalDisposable) {
        rentalDisposable = addDisposable(rentalModel.getRental()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { ex ->
                    when (ex) {
                        is RNException -> {
                            androidModel.showToast(ex.message)
                        }
                    }
                }
                .subscribe(
                        { handleRentalEvent(it) },
                        { it.log(this::class.simpleName ?: "Anonymous", "subscriptions") }
                ))
    }

    internal fun handleRentalEvent(event: Rental) {
        // Stored before branching so controlPanelVisibility sees the newest state.
        rentalState = event
        when (event) {
            is Requested -> {
                showRentalOrFailure.onNext(HoldPanelState.Reserved)
            }
            is Reserved -> {
                // Starts the proximity watch that decides whether the control panel shows.
                checkControlPanelVisibility()
                if (sawRequested) {
                    sawRequested = false
                    sendDestinationToCar()
                }

                // startCountdown only builds a timer when none is live, and setReservationEndTime
                // then pushes any later end time into it. For example, an extension from T to
                // T+60000 updates the running countdown instead of creating another.
                startCountdown(event.endTime)
                setReservationEndTime(event.endTime)
                val state = if (pinRequested) {
                    HoldPanelState.PinRequested
                } else {
                    HoldPanelState.Reserved
                }
                showRentalOrFailure.onNext(state)
            }
            is Parked -> {
                // Parked stops the proximity watch and forces the panel on regardless of distance.
                controlPanelDisposable?.dispose()
                showControlPanel.onNext(true)
                displayBookedTimer(event.bookedTime)
                showRentalOrFailure.onNext(HoldPanelState.Parked)
            }
            is Booked -> {
                // The handler takes over once the trip is booked.
                handler.onTrip()
            }
            is Cancelled -> {
                // Logged for every cancellation, whether expired, user-initiated or otherwise.
                logTripTermination("driveCancelled")

                // Only an expired cancellation with reason reservationTimeout shows the banner;
                // other expired reasons show nothing.
                if (event.expired) {
                    if (event.cancellationReason == "reservationTimeout"){
                        // Falls back to "Member" and "the car" when the profile or selected car is
                        // not available.
                        val memberName = customerModel.getCachedCustomerProfile()?.firstName ?: "Member"
                        val carPlate = selectedCar?.plate ?: "the car"
                        androidModel.showBannerItem(
                                tag = "reservationExpired",
                                bannerData = BannerData(
                                        androidModel.getString(R.string.reservation_expired_message, memberName, carPlate),
                                        action = androidModel.getString(R.string.drive_hold_expire_find_another_button),
                                        callback = { reservationExpired() }))
                    }
                } else if (isCancelling) {
                    // Completes the loading dialog that onHoldCancelled opened.
                    dialogStatus.onNext(DialogStatus.Success)
                }
            }
            is Ended -> {
                // Do nothing
            }
            else -> {
                Log.d(this::class.simpleName ?: "Anonymous","Unhandled rental event: $event")
            }
        }
    }

    /**
     * An end time 5 seconds or less away is treated as unusable, and the handler cancels instead.
     * With now = 1_000_000, an end of 1_004_000 leaves 4000 ms and leads to onCancel, while
     * 1_006_000 starts the countdown.
     */
    private fun startCountdown(endTimeLong: Long) = ifNullOrDisposed(timer?.timer) {
        if (isReasonableEndTime(endTimeLong)) {
            setTimer(endTimeLong)
        } else {
            handler.onCancel()
        }
    }

    /**
     * Errors from sending the destination are only logged, so the Reserved flow continues
     * regardless.
     */
    private fun sendDestinationToCar() {
        addDisposable(driveModel.sendDestinationToCar().subscribe({}, {
            it.log(this::class.simpleName ?: "Anonymous", "send destination")
        }))
    }

    /**
     * defaultIfEmpty hides the panel when the source completes without a value, and
     * distinctUntilChanged keeps repeated location fixes from re-emitting the same visibility.
     */
    private fun checkControlPanelVisibility() = ifNullOrDisposed(controlPanelDisposable) {
        controlPanelDisposable = addDisposable(controlPanelVisibility()
                .defaultIfEmpty(false)
                .distinctUntilChanged()
                .subscribe(
                        { showControlPanel.onNext(it) },
                        { it.log(this::class.simpleName ?: "Anonymous", "control panel visibility") }
                ))
    }

    /**
     * The check is strictly greater, so exactly 5000 ms left counts as too short.
     */
    private fun isReasonableEndTime(time: Long): Boolean {
        // The reservation must still have more than 5 seconds left
        return time - System.currentTimeMillis() > 5_000
    }

    /**
     * Coordinates default to 0.0 when no car has been received yet.
     */
    private fun logTripTermination(event: String) {
        val bundle = Bundle().apply {
            putDouble("vehicle_latitude", selectedCar?.latitude ?: 0.0)
            putDouble("vehicle_longitude", selectedCar?.longitude ?: 0.0)
        }

        analyticsModel.trackFbEvent(event, bundle)
    }

    /**
     * Completion of the countdown's tick stream triggers expiry handling.
     */
    private fun setTimer(endTimeLong: Long) {
        timer = CountDownTo(endTimeLong).also {
            addDisposables(it.tickTime
                    .doOnComplete {
                        handleReservationExpiration()
                    }
                    .subscribe { time -> tickTime.onNext(time) })
        }
        // Seeds whole seconds remaining so the view has a value before the first tick; 90_500 ms
        // left gives 90. It is skipped if any earlier value exists, including one from a previous
        // timer.
        if (!tickTime.hasValue()) {
            tickTime.onNext((endTimeLong - System.currentTimeMillis()) / 1000)
        }
    }

    /**
     * Marks the panel Expired and opens a fresh rental subscription to catch the timeout
     * cancellation that follows.
     */
    private fun handleReservationExpiration() {
        showRentalOrFailure.onNext(HoldPanelState.Expired)
        expiredObserver = createExpiredObserver()
    }

    /**
     * Repeats the timeout-banner rule of handleRentalEvent; every event other than an expired
     * reservationTimeout Cancelled is ignored.
     */
    private fun createExpiredObserver() : Disposable {
        return addDisposable(rentalModel.getRental()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { ex ->
                    when (ex) {
                        is RNException -> {
                            androidModel.showToast(ex.message)
                        }
                    }
                }
                .subscribe(
                        { rental ->
                            if (rental is Cancelled) {
                                if (rental.expired && rental.cancellationReason == "reservationTimeout") {
                                    val memberName = customerModel.getCachedCustomerProfile()?.firstName ?: "Member"
                                    val carPlate = selectedCar?.plate ?: "the car"
                                    androidModel.showBannerItem(
                                            tag = "reservationExpired",
                                            bannerData = BannerData(
                                                    androidModel.getString(R.string.reservation_expired_message, memberName, carPlate),
                                                    action = androidModel.getString(R.string.drive_hold_expire_find_another_button),
                                                    callback = { reservationExpired() }))
                                }
                            }
                        },
                        { it.log(this::class.simpleName ?: "Anonymous", "subscriptions") }
                ))
    }

    /**
     * Banner action callback; it hides every banner, not only the reservation one.
     */
    internal fun reservationExpired() {
        androidModel.hideAllBannerItems()
    }

    /**
     * Pairs each location fix with the server's display distance in feet. The setting is retried
     * through retryHandler and falls back to 300 if it still fails.
     */
    internal fun controlPanelVisibility(): Observable<Boolean> {
        data class LocationAndDistance(val location: Location, val distance: Int)

        return Observable
                .combineLatest(
                        locationModel.observeCurrentLocation(),
                        systemModel.getSystemSettings().map { it.unlockButtonDisplayDistance }
                                .retryWhen { retryHandler(it, 3, 1) }
                                .onErrorReturn {
                                    Log.w(this::class.simpleName ?: "Anonymous", "Couldn't get lock control show distance")
                                    300
                                }.toObservable(),
                        BiFunction { location: Location, distance: Int ->
                            LocationAndDistance(location, distance)
                        })
                .map {
                    // Read at emission time, so a car that arrives later is used from the next fix
                    // on; with no car the panel stays hidden.
                    val car = selectedCar

                    // Distance in feet between the user and the car
                    val inRange = car?.run {
                        // SphericalUtil returns metres and METERS_TO_FEET turns them into feet, so 100 m
                        // becomes about 328 ft, which is outside the 300 ft fallback. A Booked
                        // rental counts as in range at any distance.
                        val distance = SphericalUtil.computeDistanceBetween(
                                it.location.toLatLng(), latLng) * METERS_TO_FEET
                        ((rentalState is Booked) || distance <= it.distance)
                    } ?: false

                    // Both proximity and an active rental are required to show the panel.
                    val rentalActive = rentalModel.isRentalActive()
                    inRange && rentalActive
                }
    }

    /**
     * Counts up from bookedTime into the same tickTime subject the countdown used, so the view
     * shows elapsed time after parking.
     */
    private fun displayBookedTimer(bookedTime: Long) = ifNullOrDisposed(timer?.timer) {
        timer = CountUpFrom(bookedTime).also {
            it.tickTime.subscribe { time -> tickTime.onNext(time) }
        }
    }

    /**
     * Disposes the rental stream, proximity watch, timer and car subscription, which onAttach
     * re-creates.
     */
    private fun stopMonitoringRental() {
        rentalDisposable?.dispose()
        controlPanelDisposable?.dispose()
        timer?.disposeTimer()
        selectedCarDisposable?.dispose()
    }
}

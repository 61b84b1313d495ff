/*
 * Backs the live trip screen: it follows the ride model's trip stream, turns each trip state into
 * status text, cancel permission and detail visibility, and hands other states to the TripEvents
 * handler so the workflow can change screens. Rider preferences for radio, temperature and
 * do-not-disturb live in the personalization subject, which is edited in place and then saved
 * through the customer model. The departure countdown, the one-time ride-request log and the
 * preference save each hold their own disposable, and onDetach disposes all three. The analytics
 * callbacks pick a screen name from the trip cached in the analytics model.
 */
package com.dorbetix.dorbetix.workflows.ride

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.Trip
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.business.analytics.CachedString
import com.dorbetix.model.services.dorbetix.endpoints.Driver
import com.dorbetix.model.services.dorbetix.endpoints.Personalization
import com.dorbetix.model.services.dorbetix.endpoints.RadioStation
import com.dorbetix.model.util.log
import com.dorbetix.model.util.parseUtc
import com.dorbetix.dorbetix.AnalyticsScreenName
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.ui.custom.DialogStatus

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject

import java.util.concurrent.TimeUnit

private const val ARRIVED_LENGTH = 6

/**
 * formatTemperature uses the same base of 64 and step of 2: raw 0 maps to 64 and raw 6 to 76.
 */
public const val MAXIMUM_TEMP = 76

public const val MINIMUM_TEMP = 64

public const val STEP = 2

class TripPresenter(
        val profile: CustomerModel,
        private val androidModel: AndroidModel,
        val rideModel: RideModel,
        private val analyticsModel: AnalyticsModel,
        handler: TripEvents
) : BasePresenter<TripEvents>(handler), TripAnalyticCallbacks {

    val statusText = BehaviorSubject.create<String>()
    /**
     * Starts false, so back presses and cancelTrip do nothing until a matched or arrived trip
     * turns it on; riding turns it off again.
     */
    val canCancel = BehaviorSubject.createDefault(false)
    val showDialog = PublishSubject.create<Any>()
    /**
     * A SingleSubject keeps only its first success, so driver details are set once per presenter
     * even if onAttach runs again.
     */
    val driverDetails = SingleSubject.create<DriverAndCar>()
    val detailsVisibility = BehaviorSubject.create<Boolean>()
    val dialogStatus = PublishSubject.create<DialogStatus>()
    /**
     * Starts from the cached profile, or a blank Personalization when nothing is cached, and is
     * replaced when the current profile or a preference save arrives.
     */
    val personalization = BehaviorSubject.createDefault(profile.getCachedCustomerProfile()?.personalization ?: Personalization())
    val driverRating = rideModel.driverRating

    init {
        addDisposable(profile.currentCustomerProfile()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ personalization.onNext(it.personalization) }) { e ->
                    log(e, this::class.simpleName ?: "Anonymous", "profile")
                })
    }

    private var driver: Driver? = null

    override fun onAttach() {
        // There are two subscriptions to the trip stream: getTrip handles every update, while the
        // second takes only the first trip to look up driver and car.
        getTrip()
        addDisposable(rideModel.getTrip()
                .firstElement()
                .flatMap { getDriverCarInternal(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ driverDetails.onSuccess(it) }) { e ->
                    log(e, this::class.simpleName ?: "Anonymous", "trip")
                })
    }

    override fun onDetach() {
        preferencesDisposable?.dispose()
        secondsDisposable?.dispose()
        loggingDisposable?.dispose()
        super.onDetach()
    }

    private var preferencesDisposable: Disposable? = null
    private var secondsDisposable: Disposable? = null
    private var loggingDisposable: Disposable? = null

    override fun handleBack(): Boolean {
        // Shows the cancel dialog only while cancelling is allowed, and returns true in every
        // case.
        if (canCancel.value == true) {
            showDialog.onNext(RideCancelled)
        }
        return true
    }

    fun selectRadioStation() {
        personalization.value?.let { handler.onRadioClicked(it.radioStation) }
    }

    fun setRadioStation(station: RadioStation?) {
        // A null station changes nothing; otherwise the current preferences object is changed in
        // place, so personalization.value shows the change before the save returns.
        station?.let {
            personalization.value?.apply {
                radioStation = station
                setPreferences(this)
            }
        }
    }

    fun setTemperature(temp: Int) {
        personalization.value?.apply {
            // Example: a raw value of 3 is stored as 3 * 2 + 64 = 70.
            temperature = formatTemperature(temp)
            setPreferences(this)
        }
    }

    fun toggleDnd(isChecked: Boolean) {
        personalization.value?.apply {
            doNotDisturb = isChecked
            setPreferences(this)
        }
    }

    private fun setPreferences(prefs: Personalization) {
        // Because the previous save is disposed first, only the newest save publishes its result
        // to personalization.
        preferencesDisposable?.dispose()
        preferencesDisposable = profile.setPreferences(prefs)
                .subscribe({
                    personalization.onNext(it)
                }, { e ->
                    log(e, this::class.simpleName ?: "Anonymous", "setPreferences")
                })
    }

    private fun getTrip() {
        addDisposable(rideModel.getTrip()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { trip ->
                    handleTrip(trip)
                })
    }

    private fun handleTrip(trip: Trip) {
        when (trip) {
            is Trip.Arrived -> {
                detailsVisibility.onNext(true)
                driver = trip.driver
                canCancel.onNext(true)
                trip.arrived?.let { sent ->
                    val arrived = parseUtc(sent)
                    // Seconds left before departure are the time limit minus seconds elapsed since
                    // arrival. With a limit of 300: arrival 3 s ago gives 297, inside 294..300, so
                    // the arrived text shows. Arrival 100 s ago gives 200, so the departure text
                    // shows 1 + 200 / 60 = 4. Arrival 250 s ago gives 50, which starts the
                    // per-second countdown. Past the limit the value is negative and the
                    // depart-anytime text shows.
                    val secondsUntilDeparture = (trip.timeLimit + (arrived - System.currentTimeMillis()) / 1000)
                    if (secondsUntilDeparture in trip.timeLimit - 6..trip.timeLimit) {
                        statusText.onNext(androidModel.getString(R.string.driver_arrived))
                    } else if (secondsUntilDeparture in 60L until trip.timeLimit - 6) {
                        statusText.onNext(androidModel.getString(R.string.driver_will_depart, 1 + secondsUntilDeparture / 60))
                    } else if (secondsUntilDeparture in 0L until 60L) {
                        // Count down the last minute second by second
                        var seconds = 0L
                        secondsDisposable?.dispose()
                        // Restarted on each qualifying update after the previous timer is
                        // disposed; the first tick comes at once, and each tick shows
                        // secondsUntilDeparture minus the ticks so far.
                        secondsDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    val remaining = secondsUntilDeparture - seconds
                                    seconds++
                                    statusText.onNext(
                                            when (remaining) {
                                                // At 1 the singular string shows, at 2 or more the
                                                // counted one, and at 0 or below the timer disposes
                                                // itself and shows the depart-anytime text.
                                                1L -> androidModel.getString(R.string.driver_will_depart_seconds_single)
                                                in 1..Long.MAX_VALUE -> androidModel.getString(R.string.driver_will_depart_seconds, remaining)
                                                else -> {
                                                    secondsDisposable?.dispose()
                                                    androidModel.getString(R.string.driver_will_depart_anytime)
                                                }
                                            }
                                    )
                                }
                    } else {
                        statusText.onNext(androidModel.getString(R.string.driver_will_depart_anytime))
                    }
                }
            }
            is Trip.Matched -> {
                detailsVisibility.onNext(true)
                driver = trip.driver
                canCancel.onNext(true)
                // Seconds until the driver's ETA. Example: 45 shows the singular nearby text, 90
                // fails the first range and shows the nearby text with 2, and a negative value or
                // anything over 120 shows the on-the-way text.
                val arrives = (parseUtc(trip.eta) - System.currentTimeMillis()) / 1000
                statusText.onNext(when {
                    arrives in 0..60 -> {
                        androidModel.getString(R.string.driver_nearby_singular)
                    }
                    arrives in 0..120 -> {
                        androidModel.getString(R.string.driver_nearby, 2)
                    }
                    else -> {
                        androidModel.getString(R.string.driver_on_the_way)
                    }
                })
                // Called on every matched update, but the ride request is logged once, because
                // loggingDisposable stays non-null after the first call, even after onDetach
                // disposes it.
                logTrip()
            }
            is Trip.NoShow -> {
                showDialog.onNext(NoShow)
            }
            is Trip.Finished -> {
                detailsVisibility.onNext(false)
                // Hands the finished trip to the handler, which moves the workflow to driver
                // rating.
                handler.onFinished(trip)
            }
            is Trip.Riding -> {
                detailsVisibility.onNext(false)
                driver = trip.driver
                canCancel.onNext(false)
                // Once riding, any pending departure countdown stops and cancelling is disallowed.
                secondsDisposable?.dispose()
                statusText.onNext(androidModel.getString(R.string.trip_in_progress))
            }
            is Trip.None -> {
                detailsVisibility.onNext(false)
                // With no trip, the handler takes the same path as a cancelled ride.
                handler.onCancelRide()
            }
            is Trip.New -> {
                // A trip back in the New state is reported to the workflow as the driver being
                // unassigned.
                handler.onDriverUnassigned()
            }
            else -> {
            }
        }
    }

    private fun logTrip() {
        if (loggingDisposable == null) {
            loggingDisposable = rideModel.logRideRequest()
                    .subscribe({}, { e ->
                        log(e, this::class.simpleName ?: "Anonymous")
                    })
        }
    }

    private fun getDriverCarInternal(trip: Trip): Maybe<DriverAndCar> {
        // Only matched, arrived and riding trips have a vehicle to look up; other states yield an
        // empty Maybe, which leaves driverDetails without a value.
        return when {
            trip is Trip.Arrived -> rideModel.getDriverCar(trip.vehicleId)
                    .map { car ->
                        DriverAndCar(trip.driver, car)
                    }
            trip is Trip.Matched -> rideModel.getDriverCar(trip.vehicleId)
                    .map { car ->
                        DriverAndCar(trip.driver, car)
                    }
            trip is Trip.Riding -> rideModel.getDriverCar(trip.vehicleId)
                    .map { car ->
                        DriverAndCar(trip.driver, car)
                    }
            else -> Maybe.empty()
        }
    }

    fun onCancelRide() {
        // Only asks the view to show the cancel dialog; unlike handleBack, it ignores canCancel.
        showDialog.onNext(RideCancelled)
    }

    fun onCancelComplete() {
        // Tells the workflow to open the cancellation-reason step.
        handler.onCancelRide()
    }

    fun cancelTrip() {
        if (canCancel.value == true) {
            // Loading is shown before the request, then Success or Error follows on the main
            // thread; nothing happens when cancelling is not allowed.
            dialogStatus.onNext(DialogStatus.Loading)
            rideModel.cancelTrip()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        dialogStatus.onNext(DialogStatus.Success)
                    }, { e ->
                        log(e, this::class.simpleName ?: "Anonymous", "cancelTrip")
                        dialogStatus.onNext(DialogStatus.Error)
                    })
        }
    }

    fun callDriver() {
        // Passes an empty number when no driver has been seen yet.
        androidModel.call(driver?.phoneNumber ?: "")
    }

    override fun logToggleQuietTimeOn() {
        analyticsModel.onEvent(AnalyticsScreenName.RIDE_DRIVER_ON_THE_WAY_PREFS_OPEN.value, "tap", "user",
                "screen_object_type" to "toggle", "screen_object_name" to "quiet_time_on")
    }

    override fun logToggleQuietTimeOff() {
        analyticsModel.onEvent(AnalyticsScreenName.RIDE_DRIVER_ON_THE_WAY_PREFS_OPEN.value, "tap", "user",
                "screen_object_type" to "toggle", "screen_object_name" to "quiet_time_off")
    }

    override fun logChangeRadioStationPrefsOpen() {
        analyticsModel.onEvent(AnalyticsScreenName.RIDE_DRIVER_ON_THE_WAY_PREFS_OPEN.value, "tap", "user",
                "screen_object_type" to "button", "screen_object_name" to "change_radio_station",
                "vehicle_id" to CachedString("trip_vehicle_id"))
    }

    override fun logSetTempPrefsOpen() {
        analyticsModel.onEvent(AnalyticsScreenName.RIDE_DRIVER_ON_THE_WAY_PREFS_OPEN.value, "drag", "user",
                "screen_object_type" to "setting", "screen_object_name" to "temperature")
    }

    override fun logHidePrefs() {
        analyticsModel.onEvent(AnalyticsScreenName.RIDE_DRIVER_ON_THE_WAY_PREFS_OPEN.value, "swipe", "user",
                "screen_object_type" to "details_screen", "screen_object_name" to "hide_preferences")
    }

    override fun logOpenPrefs() {
        // Opening is logged under the prefs-closed screen name, the reverse of logHidePrefs.
        analyticsModel.onEvent(AnalyticsScreenName.RIDE_DRIVER_ON_THE_WAY_PREFS_CLOSED.value, "swipe", "user",
                "screen_object_type" to "details_screen", "screen_object_name" to "expand_preferences")
    }

    override fun logAboutDriverArrived(prefsExpanded: Boolean) {
        // Reads the trip cached under "trip"; when tripStateScreenName returns null, nothing is
        // logged.
        tripStateScreenName(analyticsModel.cache.get<Trip?>("trip", null), prefsExpanded)?.let { screenName ->
            analyticsModel.onEvent(screenName.value, "tap", "user",
                    "screen_object_type" to "button", "screen_object_name" to "about_driver")
        }
    }

    override fun logCallDriver(prefsExpanded: Boolean) {
        tripStateScreenName(analyticsModel.cache.get<Trip?>("trip", null), prefsExpanded)?.let {
            analyticsModel.onClick(it.value, "call_driver")
        }
    }

    override fun logCancelDriver(prefsExpanded: Boolean) {
        tripStateScreenName(analyticsModel.cache.get<Trip?>("trip", null), prefsExpanded)?.let { screenName ->
            analyticsModel.onEvent(screenName.value, "tap", "user",
                    "screen_object_type" to "button", "screen_object_name" to "cancel_ride")
        }
    }

    /**
     * Arrived trips ignore prefsExpanded, matched trips pick the open or closed variant, and any
     * other or missing trip gives null.
     */
    private fun tripStateScreenName(t: Trip?, prefsExpanded: Boolean) =
        when (t) {
            is Trip.Arrived -> AnalyticsScreenName.RIDE_DRIVER_ARRIVED
            is Trip.Matched -> {
                when {
                    prefsExpanded -> AnalyticsScreenName.RIDE_DRIVER_ON_THE_WAY_PREFS_OPEN
                    else -> AnalyticsScreenName.RIDE_DRIVER_ON_THE_WAY_PREFS_CLOSED
                }
            }
            else -> null
        }

    fun formatTemperature(rawTemp: Int) = rawTemp * 2 + 64
}

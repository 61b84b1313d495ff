/*
 * Times how long the app takes to start and reports it as analytics events. onAppStart marks a
 * cold or warm start, saves its time, and asks the service config to call onLocationUpdated on the
 * next actual location. That callback sets gotLocationCallback and posts a ride ETA event. Later,
 * onCarDataLoaded sends the load-time event only after the callback has fired, and only once per
 * start. appStartState, the two timestamps and the flag carry state between these calls. onAppStop
 * saves the stop time and cancels the ETA subscriptions.
 */
package com.dorbetix.model.business.analytics

import android.annotation.SuppressLint
import android.location.Location
import android.util.Log

import androidx.annotation.VisibleForTesting

import com.newrelic.agent.android.NewRelic
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.MapRouteData
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.clients.RNServiceConfig

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SLStartupAnalyticsModel(
    private val analyticsModel: AnalyticsModel,
    private val serviceConfig: RNServiceConfig
) : StartupAnalyticsModel {

    /**
     * Moves from NEVER to COLD or WARM, then to PROCESSED once the load-time lookup starts. Only a
     * new COLD start, or a WARM start that passes the checks in onAppStart, makes another
     * load-time event possible.
     */
    private var appStartState = AppStart.NEVER
    private var appStartTimestamp: Long = 0
    /**
     * Stays 0 until the first onAppStop, so before any stop the gap is measured from the epoch.
     */
    private var appStopTimestamp: Long = 0
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var gotLocationCallback = false
    private val compositeDisposable = CompositeDisposable()

    override var rideModel: RideModel? = null

    override fun onAppStart(type: AppStart) {
        try {
            val now = System.currentTimeMillis()
            // Branch order matters. COLD is always taken. Any other start that comes within
            // MINIMUM_BACKGROUND_MILLIS of the last stop is only logged; for example, a stop at
            // 50_000 followed by a resume soon after. WARM restarts tracking only when no cold
            // start is still pending.
            when {
                type == AppStart.COLD -> {
                    appStartState = AppStart.COLD
                    appStartTimestamp = now
                    gotLocationCallback = false
                    // The bound reference sends the next fix to onLocationUpdated on this
                    // instance.
                    serviceConfig.callbackOnNextActualLocation(::onLocationUpdated)
                    analyticsModel.postEvent(
                        EVENT_TYPE to COMMAND,
                        SCREEN_OBJECT_TYPE to OPEN_TYPE,
                        SCREEN_OBJECT_NAME to "cold_open"
                    )
                }
                (now - appStopTimestamp) < MINIMUM_BACKGROUND_MILLIS ->
                    Log.v(this::class.simpleName ?: "Anonymous", "app resumed after short interval")
                type == AppStart.WARM && appStartState != AppStart.COLD -> {
                    appStartState = AppStart.WARM
                    appStartTimestamp = now
                    gotLocationCallback = false
                    serviceConfig.callbackOnNextActualLocation(::onLocationUpdated)
                }
            }
        } catch (t: Throwable) {
            // Any failure is logged and swallowed, so fields set earlier in the branch stay
            // changed.
            Log.e(this::class.simpleName ?: "Anonymous", "marking app start failed", t)
        }
    }

    override fun onAppStop() {
        appStopTimestamp = System.currentTimeMillis()
        // clear cancels the held subscriptions but leaves the composite usable for the next start.
        compositeDisposable.clear()
    }

    override fun onCarDataLoaded(driveModel: DriveModel, locationModel: LocationModel) {
        // Once processed, later car loads for the same start send nothing.
        if (appStartState == AppStart.PROCESSED)
            return

        // Wait until the location callback registered in onAppStart has fired
        // before sending the load time event.
        if (!gotLocationCallback)
            return

        sendAppStartEventWithClosestCar(driveModel, locationModel)
    }

    private fun onLocationUpdated(location: Location) {
        // Set before the ETA request, so the load-time gate opens even if the ETA fails or
        // rideModel is null.
        gotLocationCallback = true
        sendAppStartEventWithRideEta(location)
    }

    private fun sendAppStartEventWithRideEta(location: Location) {
        // Kept in the composite so onAppStop can cancel it; with no ride model yet nothing is sent.
        rideModel?.getEta(location, false)
            ?.subscribe({
                // -1 is posted when the ETA result has no value.
                val eta = it.valueOrNull ?: -1
                analyticsModel.postEvent(
                    EVENT_TYPE to "ride_eta",
                    SCREEN_NAME to "01-a-home",
                    BUTTON to "ride",
                    "time_to_pickup_on_app_open" to eta
                )
            }, { Log.e(this::class.simpleName ?: "Anonymous", "setting up for eta on app start failed", it) })
            ?.let { compositeDisposable.add(it) }
    }

    @SuppressLint("CheckResult")
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun sendAppStartEventWithClosestCar(driveModel: DriveModel, locationModel: LocationModel) {
        when (appStartState) {
            AppStart.COLD -> { }
            else -> { }
        }
        // Set before the asynchronous lookup, so a failed lookup is not retried for this start.
        appStartState = AppStart.PROCESSED

        // Look up the closest car and its route, then post the time elapsed since app start
        driveModel.getClosestCar(serviceConfig.latitude, serviceConfig.longitude)
            .observeOn(Schedulers.computation())
            .flatMap({ car ->
                locationModel.getDestinationPathData(
                    serviceConfig.latitude, serviceConfig.longitude,
                    car.latitude, car.longitude
                )
                    .observeOn(Schedulers.io())
                    .toMaybe()
            }, { car: DriveCar, routeData: MapRouteData -> car to routeData })
            .subscribeOn(Schedulers.io())
            .subscribe(
                { (_, _) ->
                    val elapsed = System.currentTimeMillis() - appStartTimestamp
                    // The car and route are ignored; the event marks when both arrive. For
                    // example, a start at 10_000 ms and a result at 12_500 ms posts 2500.
                    analyticsModel.postEvent(
                        EVENT_TYPE to COMMAND,
                        SCREEN_OBJECT_TYPE to elapsed,
                        SCREEN_OBJECT_NAME to "load_time"
                    )
                }, { Log.e(this::class.simpleName ?: "Anonymous", "request for closest car on app start failed", it) }
            )
    }

    override fun firstLocation(success: Boolean, millis: Long) {
        // millis is -1 when the caller omits it, using the interface default, and that value is
        // recorded as is.
        NewRelic.recordMetric("Time to first location", "Location performance", millis.toDouble())
        analyticsModel.postEvent(EVENT_TYPE to "first_location", "success" to success, "millis" to millis)
    }
}

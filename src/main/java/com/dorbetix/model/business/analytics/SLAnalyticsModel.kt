/*
 * Turns screen taps, unlock and ride events into analytics records and sends them to Firebase,
 * Facebook and Tune. Most event methods build key-value pairs and funnel them through postEvent.
 * postEvent merges the config's base map, the pairs (resolving any CachedValue against the shared
 * cache at that moment), and a fresh timestamp and event ID into one Bundle. trackFbEvent and
 * trackTuneEvent stamp device location from serviceConfig, and the Facebook path also adds the
 * member ID. The putAny extension picks the Bundle setter for each value by its type.
 */
package com.dorbetix.model.business.analytics

import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.R
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.clients.RNServiceConfig
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.services.system.RentalDatastore
import com.dorbetix.model.util.fareFormat
import com.tune.Tune
import com.tune.TuneLocation
import java.io.Serializable
import java.util.TreeSet
import java.util.UUID

/**
 * Holds no mutable state of its own. The cache is shared with code that fills it through update,
 * so a value must be stored before the event that reads it is posted.
 */
class SLAnalyticsModel(
        override val cache: AnalyticsCache,
        private val serviceConfig: RNServiceConfig,
        private val customerProfile: CustomerProfileService?,
        private val rentalData: RentalDatastore,
        private val androidModel: AndroidModel,
        private val fbLogger: AppEventsLogger,
        private val firebaseAnalytics: FirebaseAnalytics) : AnalyticsModel {

    /**
     * Extra pairs are spread last, so a caller can replace any fixed key such as actor or
     * event_type. Replacing event_type also changes the Firebase event name chosen in postEvent.
     */
    override fun onClick(screenName: String, screenObjectName: String, screenObjectType: String, vararg extra: Pair<String, Any?>) {
        postEvent(
                "event_type" to "tap",
                "screen_name" to screenName,
                "screen_object_name" to screenObjectName,
                "screen_object_type" to screenObjectType,
                "actor" to "user",
                *extra
        )
    }

    /**
     * Like onClick, but stores the object type under field and sends no screen_object_name or
     * screen_object_type.
     */
    override fun onClickField(screenName: String, screenObjectType: String, vararg extra: Pair<String, Any?>) {
        postEvent(
                "event_type" to "tap",
                "screen_name" to screenName,
                "field" to screenObjectType,
                "actor" to "user",
                *extra
        )
    }

    /**
     * With the interface defaults, a call passing only screen name and event type logs actor user.
     */
    override fun onEvent(screenName: String, eventType: String, actor: String, vararg extra: Pair<String, Any?>) {
        postEvent(
                "event_type" to eventType,
                "screen_name" to screenName,
                "actor" to actor,
                *extra
        )
    }

    /**
     * Sets no event_type, so postEvent logs the record under the name unknown unless an extra pair
     * or the base map supplies a String event_type.
     */
    override fun onEventNoScreenName(event: String, vararg extra: Pair<String, Any?>) {
        postEvent(
                "screen_object_name" to event,
                *extra
        )
    }

    /**
     * A null car is logged at debug level and produces no event.
     */
    override fun onDoorUnlocked(car: DriveCar?) {
        if (car == null) {
            Log.d(this::class.simpleName ?: "Anonymous", "Analytics car parameter is null.")
            return

        }

        // Any Throwable raised while reading car or booking data is caught and logged, so a failed
        // unlock event never propagates to the caller.
        try {
            val carLocation = Location("car")
            carLocation.latitude = car.latitude
            carLocation.longitude = car.longitude
            // meters to miles; -1 when there is no booking location
            val distance = rentalData.bookingLocation?.distanceTo(carLocation)?.toDouble()?.let { 0.0006213727366498068 * it }
                    ?: -1.0
            // Milliseconds since the booking was created. The Long division below floors this to
            // whole minutes; for example, 150000 ms gives 2.
            val timeSinceBooked = System.currentTimeMillis() - (rentalData.createdTime)

            postEvent(
                    "event_type" to "drive_hold",
                    "vehicle_distance" to distance,
                    "destination" to "UNKNOWN",
                    "booking_time" to rentalData.createdTime.toString(),
                    "time_till_unlock_in_minutes" to timeSinceBooked / 60000,
                    "vehicle_id" to car.id,
                    "vehicle_make" to car.make,
                    "vehicle_fuel_percentage" to car.fuel,
                    "vehicle_fuel_range" to car.range,
                    "event_id" to rentalData.eventId,
                    "vehicle_latitude" to car.latitude,
                    "vehicle_longitude" to car.longitude,
                    "actor" to "app"
            )

        } catch (t: Throwable) {
            Log.e(this::class.simpleName?:"Anonymous", "assembling onDoorUnlocked event failed $car", t)
        }
    }

    /**
     * Records registration with Tune before posting the join-now tap to Firebase.
     */
    override fun onCreateAccount() {
        trackTuneEvent("registration")
        postEvent(
                "event_type" to "tap",
                "button" to "join_now",
                "screen_name" to "welcome_001",
                "actor" to "user"
        )
    }

    /**
     * Tune gets member_login, while the Firebase record uses event type click rather than tap.
     */
    override fun onLogin() {
        trackTuneEvent("member_login")
        postEvent(
                "event_type" to "click",
                "button" to "sign_in",
                "screen_name" to "welcome_001",
                "actor" to "user"
        )
    }

    /**
     * A null ETA or fare is sent as -1, with the fare passed through fareFormat. Firebase gets the
     * full record, while Facebook gets only displayed_eta plus the common fields that trackFbEvent
     * adds.
     */
    override fun onRideRequested(etaInMinutes: Int?, fareEst: Int?, car: DriveCar, tripId: String) {
        postEvent(
                "event_type" to "ride_request",
                "ride_request.trip_id" to tripId,
                "displayed_eta" to (etaInMinutes?:-1),
                "displayed_fare_est" to fareFormat(fareEst ?: -1),
                "vehicle_id" to car.id,
                "vehicle_make" to car.make,
                "vehicle_latitude" to car.latitude,
                "vehicle_longitude" to car.longitude,
                "actor" to "user"
        )

        val eventParams = Bundle().apply {
            putInt("displayed_eta", etaInMinutes?:-1)
        }

        trackFbEvent("ride_request", eventParams)
    }

    /**
     * Uses the Tune singleton, resetting its location from serviceConfig before each measured
     * event.
     */
    override fun trackTuneEvent(event: String) {
        Tune.getInstance().apply {
            setLocation(TuneLocation(serviceConfig.longitude, serviceConfig.latitude))
            measureEvent(event)
        }
    }

    /**
     * Caller params are copied first, so the timestamp, location and member_id put afterwards
     * overwrite any keys with the same names. member_id falls back to "0" when the profile
     * service, its profile or the customer ID is null.
     */
    override fun trackFbEvent(event: String, params: Bundle?) {
        val eventParams = Bundle().apply {
            params?.let { putAll(it) }
            putLong("timestamp", System.currentTimeMillis())
            putDouble("device_lat", serviceConfig.latitude)
            putDouble("device_long", serviceConfig.longitude)
            putString("member_id", customerProfile?.customerProfile?.customerId?:"0")
        }

        fbLogger.logEvent(event, eventParams)
    }

    /**
     * Sends the same string resource as the event name to Facebook and Tune, and to Firebase via
     * onEvent with the default actor user.
     */
    override fun trackRideRegistrationComplete() {
        trackFbEvent(androidModel.getString(R.string.registration_complete_ride_event))
        trackTuneEvent(androidModel.getString(R.string.registration_complete_ride_event))
        onEvent(
                androidModel.getString(R.string.ride_registration_complete_screen_name),
                androidModel.getString(R.string.registration_complete_ride_event)
        )
    }

    /**
     * Unlike the ride variant, this posts nothing to Firebase.
     */
    override fun trackDriveRegistrationComplete() {
        trackFbEvent(androidModel.getString(R.string.registration_complete_drive_event))
        trackTuneEvent(androidModel.getString(R.string.registration_complete_drive_event))
    }

    /**
     * Builds the bundle in a fixed order so that later puts win: base map, then caller pairs, then
     * timestamp and a random event_id. Caller-supplied timestamp or event_id values are therefore
     * always replaced.
     */
    override fun postEvent(vararg data: Pair<String, Any?>) {
        val bundle = Bundle()

        serviceConfig.analyticsBaseMap().forEach {
            bundle.putAny(it.key, it.value)
        }

        data.forEach {
            // CachedValue pairs are resolved here, so the value sent is whatever the cache holds
            // at posting time, or the value's default when the key is absent.
            if (it.second is CachedValue) {
                bundle.putAny(it.first, (it.second as CachedValue).resolve(cache))
            } else {
                // A null value falls through to putAny's else branch and is logged, not stored.
                bundle.putAny(it.first, it.second)
            }
        }

        bundle.putLong("timestamp", System.currentTimeMillis())
        bundle.putString("event_id", UUID.randomUUID().toString())

        // Bundle.getString yields null when event_type is missing or not a String, and the event
        // is then logged as unknown.
        firebaseAnalytics.logEvent(bundle.getString("event_type") ?: "unknown", bundle)
    }

    private fun logDebug(bundle: Bundle?) {
        if (bundle == null) {
            return
        }

        val keys = bundle.keySet() ?: return
        val tree = TreeSet<String>().apply { addAll(keys) }

        val sb = StringBuilder(500)
        var prefix = "POST: "
        tree.forEach {
            sb.append(prefix)
            sb.append(it)
            sb.append("=")
            sb.append(bundle[it])
            prefix = ", "
        }

        Log.d(this::class.simpleName ?: "Anonymous", sb.toString())
    }
}

const val BUTTON = "button"
const val SETTING = "setting"
const val NEXT = "next"
const val BACK = "back_button"
const val X_CLOSE = "x_to_close"
const val SIGN_UP_NOW = "sign_up_now"
const val SIGN_IN = "sign_in"
const val CHECKBOX = "checkbox"
const val TOGGLE = "toggle"
const val NEXT_SCREEN = "next_screen"
const val CONTINUE = "continue"
const val PRIOR_SCREEN = "prior_screen"
const val SCREEN_NAME = "screen_name"
const val FIELD = "field"
const val SAVE = "save"
const val SAVE_AND_EXIT = "save_and_exit"
const val MEMBER_ID = "member_id"
const val DETAILS_SCREEN = "details_screen"

/**
 * These strings match keys written by the event methods above. EVENT_ID is private to this file.
 */
const val ACTOR = "actor"
private const val EVENT_ID = "event_id"
const val TIMESTAMP = "timestamp"
const val SCREEN_OBJECT_TYPE = "screen_object_type"
const val SCREEN_OBJECT_NAME = "screen_object_name"
const val EVENT_TYPE = "event_type"
const val OPEN_TYPE = "open_type"
const val VEHICLE_MAKE = "vehicle_make"
const val VEHICLE_ID = "vehicle_id"
const val USER = "user"
const val ACCOUNT_CREATED = "accountCreated"

//event types
const val COMMAND = "command"
const val EVENT_TYPE_SWIPE = "swipe"
const val EVENT_TYPE_TAP = "tap"
const val EVENT_TYPE_DRAG = "drag"

// GPS coordinates
const val DEVICE_LATITUDE = "device_lat"
const val DEVICE_LONGITUDE = "device_long"
const val VEHICLE_LATITUDE = "vehicle_latitude"
const val VEHICLE_LONGITUDE = "vehicle_longitude"

/**
 * 30_000 milliseconds is 30 seconds.
 */
const val MINIMUM_BACKGROUND_MILLIS = 30_000

/**
 * Bundle the passed value into the target with the given key.
 *
 * It checks the incoming type against successively more general types and puts the
 * appropriate Bundle type. Values of any other type are not bundled; an error is logged.
 *
 * EXAMPLE USAGE:
 *
 * <code>
 * bundle.putAny("key", value)
 * </code>
 *
 * EXAMPLE VALUE TYPES:
 * <list>
 *     <item>"string" - String</item>
 *     <item>1 - Int</item>
 *     <item>1L - Long</item>
 *     <item>1.0 - Double</item>
 *     <item>true - Boolean</item>
 *     <item>(any Parcelable or Serializable thing)</item>
 * </list>
 */
fun Bundle?.putAny(key: String, value: Any?) {
    // A null receiver bundles nothing. Branch order matters: String and the boxed Long, Int,
    // Double and Boolean are also Serializable, so they are matched first to get their typed
    // setters. Any other Serializable, such as a Float, goes through putSerializable.
    this?.run {
        // A null value matches no branch and is only logged, with the receiver's class name,
        // Bundle, as the tag.
        when (value) {
            is String -> putString(key, value)
            is Long -> putLong(key, value)
            is Int -> putInt(key, value)
            is Double -> putDouble(key, value)
            is Boolean -> putBoolean(key, value)
            is Parcelable -> putParcelable(key, value)
            is Serializable -> putSerializable(key, value)
            else -> Log.e(
                (this@run::class.simpleName ?: "Anonymous"),
                "Unable to bundle $key = $value"
            )
        }
    }
}

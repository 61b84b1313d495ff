package com.dorbetix.model.business.analytics

import android.os.Bundle
import android.os.Parcelable
import android.util.Log

import java.io.Serializable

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
 * A start within 30_000 ms (30 s) of the last stop counts as a short resume, not a new warm start.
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
fun Bundle?.putAny(key: String, value: Any) {
    // A null Bundle does nothing and logs nothing.
    this?.run {
        // Boxed String, Long, Int, Double and Boolean are also Serializable, so they are matched
        // first to keep their typed Bundle getters working; the general Parcelable and
        // Serializable cases come last.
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

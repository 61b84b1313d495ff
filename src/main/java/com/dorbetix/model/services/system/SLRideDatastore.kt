/*
 * Persists the current trip id in private SharedPreferences; clearing it moves the value into a
 * previous-trip slot, so getPreviousTripId can still read the last trip after tripId is reset.
 */
package com.dorbetix.model.services.system

import android.content.Context
import android.content.SharedPreferences

private const val RIDE_DS_FILE = "ride_datastore"
private const val TRIP_ID = "trip_id"
private const val PREVIOUS_TRIP_ID = "previous_trip_id"

class SLRideDatastore(context: Context) : RideDatastore {

    private val prefs: SharedPreferences = context.getSharedPreferences(RIDE_DS_FILE, Context.MODE_PRIVATE)

    override fun clearTripId() {
        val tripId = prefs.getString(TRIP_ID, "")
        // Both writes go through one editor and are applied asynchronously.
        prefs.edit().putString(PREVIOUS_TRIP_ID, tripId).remove(TRIP_ID).apply()
    }

    override var tripId: String
        get() = prefs.getString(TRIP_ID, "")
        set(tripId) {
            prefs.edit().putString(TRIP_ID, tripId).apply()
        }

    override fun getPreviousTripId(): String = prefs.getString(PREVIOUS_TRIP_ID, "")
}

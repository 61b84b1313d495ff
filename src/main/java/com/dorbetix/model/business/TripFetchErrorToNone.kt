/*
 * Error fallback that logs a fixed message and replaces any failure with Trip.None, dropping the
 * throwable's details.
 */
package com.dorbetix.model.business

import android.util.Log

import io.reactivex.functions.Function

internal object TripFetchErrorToNone : Function<Throwable, Trip> {
    override fun apply(it: Throwable): Trip {
        Log.e("TRIP", "Couldn't fetch trip from history")
        return Trip.None()
    }
}

/*
 * Error fallback that logs the throwable's message and maps any failure to Trip.NetworkError.
 */
package com.dorbetix.model.business

import android.util.Log

import io.reactivex.functions.Function

internal object TripNetworkErrorMapper : Function<Throwable, Trip> {
    override fun apply(it: Throwable): Trip {
        Log.e("TRIP", it.message.toString())
        return Trip.NetworkError()
    }
}

/*
 * Logs a fixed debug message when fetching the trip to cancel fails, ignoring the error.
 */
package com.dorbetix.model.business

import android.util.Log

import io.reactivex.functions.Consumer

object FetchTripErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable?) {
        Log.d("TRIP", "Couldn't fetch trip to cancel it")
    }
}

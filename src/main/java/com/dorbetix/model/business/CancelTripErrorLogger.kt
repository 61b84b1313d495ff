/*
 * Logs a fixed debug message when a cancel fails, ignoring the error itself.
 */
package com.dorbetix.model.business

import android.util.Log

import io.reactivex.functions.Consumer

object CancelTripErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable?) {
        Log.d("TRIP", "Couldn't cancel trip")
    }
}

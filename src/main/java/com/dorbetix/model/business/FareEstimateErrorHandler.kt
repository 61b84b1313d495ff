/*
 * Serves as the fallback for a failed fare estimate: it logs an error under the RIDE tag and
 * returns None, so callers see no estimate.
 */
package com.dorbetix.model.business

import android.util.Log
import com.dorbetix.model.util.Optional

import io.reactivex.functions.Function

/**
 * Handles errors when fare estimate fails.
 */
internal object FareEstimateErrorHandler: Function<Throwable, Optional<Int>> {
    override fun apply(it: Throwable): Optional<Int> {
        Log.e("RIDE", "Couldn't get fare estimate")
        return Optional.None
    }
}

/*
 * Turns any error into false, so a failed check reads as the car being unavailable.
 */
package com.dorbetix.model.business

import io.reactivex.functions.Function

internal object CarAvailableErrorHandler: Function<Throwable, Boolean> {
    override fun apply(it: Throwable): Boolean {
        return false
    }

}

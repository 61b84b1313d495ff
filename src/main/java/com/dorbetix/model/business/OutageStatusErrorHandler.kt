/*
 * Turns any error into false, so a failed outage check reads as no major outage.
 */
package com.dorbetix.model.business

import io.reactivex.functions.Function

internal object OutageStatusErrorHandler : Function<Throwable, Boolean> {
    override fun apply(t: Throwable): Boolean = false
}

/*
 * Replaces any error while loading scheduled rentals with an empty list.
 */
package com.dorbetix.model.business

import io.reactivex.functions.Function

internal object ScheduledRentalsErrorHandler : Function<Throwable, List<TripHistoryData>> {
    override fun apply(t: Throwable): List<TripHistoryData> = emptyList()
}

/*
 * Wraps a list of scheduled rentals in a single results field.
 */
package com.dorbetix.model.business

data class ScheduledRentalHistory(
    val results: List<ScheduledRental>
)

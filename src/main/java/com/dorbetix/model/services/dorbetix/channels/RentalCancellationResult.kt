/*
 * Cancellation statuses; UNKNOWN is the fallback RentalCancellation uses for any status it cannot
 * match.
 */
package com.dorbetix.model.services.dorbetix.channels

enum class RentalCancellationResult {
    INITIATED, CANCELED, ERROR, UNKNOWN
}

/*
 * Rental event types; UNKNOWN catches any type value that RentalEvent cannot match.
 */
package com.dorbetix.model.services.dorbetix.channels

enum class RentalEventResult {
    RESERVATION_ACK, RESERVATION_UPDATED, RENTAL_STARTED, RENTAL_ENDED, UNKNOWN
}

package com.dorbetix.model.business

/**
 * Represents the possible car events sent to the car for car events while driving.
 */
enum class CarCommand {
    /**
     * Renaming a constant changes its name() and valueOf() lookup.
     */
    LOCK,
    UNLOCK,
    END_BOOKING,
    PARK
}

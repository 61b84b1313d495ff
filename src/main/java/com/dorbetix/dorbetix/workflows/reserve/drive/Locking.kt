/*
 * Carries endTrip and isParked flags; isParked is false when omitted.
 */
package com.dorbetix.dorbetix.workflows.reserve.drive

class Locking(
    val endTrip: Boolean,
    val isParked: Boolean = false
)

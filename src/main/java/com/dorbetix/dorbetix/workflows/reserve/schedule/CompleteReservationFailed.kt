package com.dorbetix.dorbetix.workflows.reserve.schedule

/**
 * Reservation failed
 */
object CompleteReservationFailed : CompleteReservation()

package com.dorbetix.dorbetix.workflows.reserve.schedule

/**
 * Customer completed reservation
 */
object CompleteReservationSuccess : CompleteReservation()

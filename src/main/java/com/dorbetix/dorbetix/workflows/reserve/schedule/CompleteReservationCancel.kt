package com.dorbetix.dorbetix.workflows.reserve.schedule

/**
 * Customer cancelled reservation
 */
object CompleteReservationCancel : CompleteReservation()

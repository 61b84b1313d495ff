/*
 * Open base type for the reservation outcome events that end the scheduling workflow.
 */
package com.dorbetix.dorbetix.workflows.reserve.schedule

open class CompleteReservation

/*
 * Event that opens RIDE_SCHEDULE from MAP with the schedule reason.
 */
package com.dorbetix.dorbetix.workflows.main

internal object RideSchedule

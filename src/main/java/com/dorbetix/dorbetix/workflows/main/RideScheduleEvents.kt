/*
 * Single callback from RideSchedulePresenter; MainWorkflow handles it by unwinding to the map and
 * starting the schedule workflow.
 */
package com.dorbetix.dorbetix.workflows.main

interface RideScheduleEvents {

    fun scheduleRide()

}

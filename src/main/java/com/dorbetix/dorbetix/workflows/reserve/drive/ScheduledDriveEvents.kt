/*
 * Callbacks of the scheduled drive flow; onLock and onCheckResults default isParked to false.
 */
package com.dorbetix.dorbetix.workflows.reserve.drive

import com.dorbetix.model.services.dorbetix.channels.CheckResult

interface ScheduledDriveEvents {
    fun onStartCar()
    fun onTrip()
    fun onLock(endTrip: Boolean, isParked: Boolean = false)
    fun onParked()
    fun onCancel()
    fun onCheckResults(endTrip: Boolean, checkResults: List<CheckResult>, isParked: Boolean = false)
    fun onEnded(rentalId: String)
}

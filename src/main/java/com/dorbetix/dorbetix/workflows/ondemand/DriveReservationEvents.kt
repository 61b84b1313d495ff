/*
 * Callbacks for each stage of a drive reservation: cancel, start, trip, lock, parking, end and
 * check results.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.services.dorbetix.channels.CheckResult

interface DriveReservationEvents {
    fun onCancel()
    fun onStartCar()
    fun onTrip()
    fun onLock(endTrip: Boolean, isParked: Boolean = false)
    fun onParked()
    fun onEnded(rentalId: String)
    fun onCheckResults(endTrip: Boolean, checkResults: List<CheckResult>, isParked: Boolean = false)
}

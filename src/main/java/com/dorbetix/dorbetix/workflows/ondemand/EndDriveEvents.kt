/*
 * Adds the failure callback for ending a drive, which the workflow answers with EndingFailed.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface EndDriveEvents: DriveReservationEvents {

    fun onErrorEndingDrive()
}

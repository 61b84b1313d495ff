/*
 * Adds a single callback, onReportSent, to the DriveReservationEvents contract.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface SendReportEvents : DriveReservationEvents {
    fun onReportSent()
}

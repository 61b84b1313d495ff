/*
 * Extends DriveReservationEvents with a no-argument callback and one receiving SendReport.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface ReportDamageEvents : DriveReservationEvents{
    fun onReportDamageTypes()
    fun sendReport(info : SendReport)
}

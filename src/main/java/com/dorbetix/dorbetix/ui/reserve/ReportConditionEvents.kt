/*
 * Adds to the scheduled-drive events a callback for sending a SendReport and one for requesting
 * damage types.
 */
package com.dorbetix.dorbetix.ui.reserve

import com.dorbetix.dorbetix.workflows.ondemand.SendReport
import com.dorbetix.dorbetix.workflows.reserve.drive.ScheduledDriveEvents

interface ReportConditionEvents : ScheduledDriveEvents {
    fun onReportCondition(info: SendReport)
    fun onReportDamageTypes()
}

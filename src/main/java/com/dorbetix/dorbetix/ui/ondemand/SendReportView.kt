package com.dorbetix.dorbetix.ui.ondemand

import com.dorbetix.dorbetix.R

/**
 * The in-progress screen shown while the damage report is sent.
 */
class SendReportView: InProgressView(R.string.damage_sending_report)

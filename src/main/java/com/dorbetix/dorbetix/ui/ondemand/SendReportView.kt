package com.dorbetix.dorbetix.ui.ondemand

import com.dorbetix.dorbetix.R

/**
 * Passes cancelable = false to InProgressView while the damage report is sent.
 */
class SendReportView: InProgressView(R.string.damage_sending_report, cancelable = false)

package com.dorbetix.dorbetix.workflows.reserve.schedule

/**
 * Signal from parent workflow to signal schedule
 */
object OpenWebView

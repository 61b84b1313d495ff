package com.dorbetix.dorbetix.workflows.schedule

/**
 * Identifies the scheduling state within this workflow.
 */
private const val STATE_SCHEDULE = "schedule"

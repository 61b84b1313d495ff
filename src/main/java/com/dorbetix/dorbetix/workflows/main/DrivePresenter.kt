package com.dorbetix.dorbetix.workflows.main

const val DIALOG_LICENSE_VERIFICATION_FAILED = "failed"
const val WARNING_TICK: Long = 300

/**
 * These are file-private; STATE_WALKING_DETAILS's value lacks the STATE_ prefix.
 */
private const val STATE_SHOW_ERROR = "STATE_SHOW_ERROR"
private const val STATE_SHOW_DETAILS = "STATE_SHOW_DETAILS"
private const val STATE_SHOW_HOLD_BUTTON = "STATE_SHOW_HOLD_BUTTON"
private const val STATE_WALKING_DETAILS = "WALKING_DETAILS"

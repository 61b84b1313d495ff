package com.dorbetix.dorbetix.workflows.ondemand

/**
 * Private to this file; the public keys below are shared across the package.
 */
private const val MAX_ATTEMPT = 3
private const val STATE_SHOW_PROGRESS = "show_progress"
private const val STATE_SHOW_FAILURE_DIALOG = "show_failure_dialog"
private const val STATE_SHOW_USE_BIOMETRIC_DIALOG = "show_use_biometric_dialog"
private const val STATE_ERROR_MESSAGE = "error_message"
const val SCAN_FP = "scan_fp"
const val RESET_PIN = "reset_pin"
const val FAILURE_DIALOG = "failure_dialog"
const val ENABLE_FP = "enable_fp"
const val RENTAL_EXPIRED = "rental_expired"

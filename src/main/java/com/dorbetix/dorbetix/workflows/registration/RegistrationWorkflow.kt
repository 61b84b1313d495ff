package com.dorbetix.dorbetix.workflows.registration

/**
 * Private to this file.
 */
private const val STATE_PASSWORD = "PASSWORD"
private const val STATE_RESUME = "RESUME"

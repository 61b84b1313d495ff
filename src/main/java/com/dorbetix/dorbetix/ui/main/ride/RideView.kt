package com.dorbetix.dorbetix.ui.main.ride

/**
 * File-private, so these key names cannot be reused from other files.
 */
private const val STATE_SLIDING_PANEL_LOCKED = "ride_sliding_panel"

private const val ERROR_MESSAGE = "ERROR_MESSAGE"

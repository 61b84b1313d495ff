package com.dorbetix.dorbetix.workflows.ondemand

const val END_TRIP = "END_TRIP"
const val CANCEL_RENTAL = "CANCEL_RENTAL"
const val LOCK_RENTAL = "LOCK_RENTAL"
const val NO_RENTAL = "NO_RENTAL"
const val NO_SIGNALS = "NO_SIGNALS"

/**
 * The stored key is "STATE_CONTROL_PANEL", not the constant's name; changing it changes the key.
 */
private const val STATE_SHOW_CONTROL_PANEL = "STATE_CONTROL_PANEL"
private const val MINIMUM_RESERVATION_DURATION = 5000
private const val RESERVATION_EXPIRED_TAG = "reservationExpired"
private const val STATE_HOLD_CAR_STATUS = "HOLD_CAR_STATUS"

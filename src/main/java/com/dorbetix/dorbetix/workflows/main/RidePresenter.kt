package com.dorbetix.dorbetix.workflows.main

/**
 * File-private, so only code in RidePresenter.kt can use this key.
 */
private val RIDE_STATE = "ride_state"

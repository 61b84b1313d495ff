package com.dorbetix.dorbetix.workflows.ride

/**
 * State keys must stay distinct from each other.
 */
private const val STATE_RIDE = "RIDE"
private const val STATE_RECEIPT = "RECEIPT"

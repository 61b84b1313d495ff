package com.dorbetix.model.business

private const val PATH_CACHE_AGE = 600000
private const val PATH_CACHE_ORG_DEVIATION = 15
private const val PATH_CACHE_DST_DEVIATION = 10

/**
 * These are private, so only code in this file can use them.
 */
private const val STORED_LAT = "STORED_LAT"
private const val STORED_LNG = "STORED_LNG"

private const val FORTER_LOCATION_FREQUENCY = 24

private const val MIN_POLL_DISTANCE = 15f

const val STORED_LOCATION_PROVIDER = "stored"

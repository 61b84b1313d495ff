package com.dorbetix.dorbetix.workflows.main.newmap.states

/**
 * Same distance in meters: 1.25 × 1609.34 = 2011.675.
 */
const val WALKING_PATH_MAX_METERS = 2011.675
const val WALKING_PATH_MAX_MILES = 1.25

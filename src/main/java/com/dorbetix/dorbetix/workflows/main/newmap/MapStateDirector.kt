package com.dorbetix.dorbetix.workflows.main.newmap

/**
 * Map zoom level, where each step up doubles the scale.
 */
const val ZOOM_CITY = 10f

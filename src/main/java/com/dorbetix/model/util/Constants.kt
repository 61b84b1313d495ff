/*
 * Conversion factors between meters, feet and miles for distance values.
 */
package com.dorbetix.model.util

const val METERS_TO_FEET =  3.28084
const val METERS_TO_MILES =  0.0006213727366498068
const val MILES_TO_METERS = 1609.34

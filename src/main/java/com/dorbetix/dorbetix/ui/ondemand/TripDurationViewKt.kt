@file:JvmName("TripDurationViewKt")

package com.dorbetix.dorbetix.ui.ondemand

/**
 * The same tag must be used to show, create and dismiss the dialog.
 */
const val CONFIRM_END_TRIP = "confirm_end_trip"

/*
 * Reports a map click event to analytics, labelled with a screen name picked from the trip held in
 * the analytics cache and, while a driver is matched, from whether the ride panel is open.
 */
package com.dorbetix.dorbetix.ui.main.newmap

import android.annotation.SuppressLint
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.SLRideModel
import com.dorbetix.model.business.Trip
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.dorbetix.AnalyticsScreenName.RIDE_DRIVER_ARRIVED
import com.dorbetix.dorbetix.AnalyticsScreenName.RIDE_DRIVER_ON_THE_WAY_PREFS_CLOSED
import com.dorbetix.dorbetix.AnalyticsScreenName.RIDE_DRIVER_ON_THE_WAY_PREFS_OPEN
import com.dorbetix.dorbetix.AnalyticsScreenName.RIDE_IN_PROGRESS
import com.dorbetix.dorbetix.workflows.PresenterKey.MAP

class AsyncMapEventTracker(
        private val rideModel: RideModel,
        private val analytics: AnalyticsModel
) {
    @SuppressLint("CheckResult")
    fun trackMapEvent(event: String) {
        // Reads the cached "trip" entry with null as the default, so a missing entry reads as no
        // trip.
        val trip = analytics.cache["trip", null as Trip?]

        // A matched trip splits on the panel state, OPEN versus anything else; a null or any other
        // trip type reports under the map screen's own analytics name.
        val screenName = when (trip) {
            is Trip.Matched -> when (rideModel.panelState()) {
                SLRideModel.PanelState.OPEN -> RIDE_DRIVER_ON_THE_WAY_PREFS_OPEN.value
                else -> RIDE_DRIVER_ON_THE_WAY_PREFS_CLOSED.value
            }
            is Trip.Arrived -> RIDE_DRIVER_ARRIVED.value
            is Trip.Riding -> RIDE_IN_PROGRESS.value
            else -> MAP.analyticsName
        }

        analytics.onClick(
                screenName,
                event
        )
    }
}

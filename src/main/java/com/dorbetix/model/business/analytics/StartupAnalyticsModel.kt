package com.dorbetix.model.business.analytics

import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.RideModel

/**
 * Startup lifecycle and loading milestones; firstLocation's millis defaults to -1 when no duration
 * is given.
 */
interface StartupAnalyticsModel {

    var rideModel: RideModel?

    /** Notify that the app is starting. */
    fun onAppStart(type: AppStart)

    /** Notify that the app is stopping. */
    fun onAppStop()

    /** Send data regarding the load time */
    fun onCarDataLoaded(driveModel: DriveModel, locationModel: LocationModel)

    /** Tag time to get first location.
     * @param success - was a fix obtained
     */
    fun firstLocation(success: Boolean, millis: Long = -1)
}

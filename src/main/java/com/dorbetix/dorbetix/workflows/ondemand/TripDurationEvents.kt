/*
 * Adds onUnlock, which TripDurationPresenter.onUnlock forwards to unchanged.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface TripDurationEvents : DriveReservationEvents {

    fun onUnlock()

}

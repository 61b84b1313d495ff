/*
 * Callbacks MapPresenter invokes through its handler when control must leave the map: navigation,
 * sign-out, token refresh, location entry, ride and drive screens, FTUE screens, reservations and
 * scheduling. Each call returns nothing.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.dorbetix.workflows.main.WalkingDetails

interface MapEvents {
    fun showRideOperatingSchedule()
    fun signOut()
    fun updateAuthToken()
    fun onFilterClicked()
    fun showNavigation()
    fun onWalkingDetails(walkingDetails: WalkingDetails)
    fun onPickupMarkerClicked()
    fun onEnterPickupLocation()
    fun onDestinationClicked()
    fun onEnterDropoffLocation()
    fun onShowDrive(car: DriveCar)
    fun showNoDriversAvailable()
    fun startReservationWorkflow()
    fun onHideService()
    fun onShowRideFtue(isLoggedIn: Boolean)
    fun onShowDriveFtue(isLoggedIn: Boolean)
    fun onShowRide()
    fun scheduleRide()
}

/*
 * Callbacks RidePresenter makes to its handler; MainWorkflow implements them as workflow starts,
 * presenter pushes or state events.
 */
package com.dorbetix.dorbetix.workflows.main

interface RideEvents {

    fun onEnterDestination()

    fun updateMarkers(eta: Int?)

    fun scheduleRide()

    fun onLoginClick()

    fun onCompleteRegistration()

    fun updatePayment()

    fun updateTOS()

    fun onStartTrip()

    fun onRequestRide()

    fun onTripCancelled()

}

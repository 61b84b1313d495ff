/*
 * Analytics hooks the ride view calls from the no-driver and cancel dialogs; RidePresenter records
 * each one as a click.
 */
package com.dorbetix.dorbetix.workflows.main

interface RideViewCallbacks {

    fun noDriverClose()

    fun noDriverScheduleYourRide()

    fun noDriverTryAgain()

    fun onRideCancelNo()

    fun onRideCancelClosed()

    fun onRideCancelYes()

}

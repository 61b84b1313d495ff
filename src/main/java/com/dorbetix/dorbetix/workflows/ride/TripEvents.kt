/*
 * Callbacks TripPresenter raises to RideWorkflow as the trip changes state, letting the workflow
 * switch screens or finish.
 */
package com.dorbetix.dorbetix.workflows.ride

import com.dorbetix.model.business.Trip
import com.dorbetix.model.services.dorbetix.endpoints.RadioStation

interface TripEvents {
    fun onFinished(trip: Trip.Finished)

    fun onRadioClicked(radioStation: RadioStation)

    fun onDriverClicked()

    fun onCancelRide()

    fun onDriverUnassigned()

    fun onNoShow()
}

/*
 * Acts on customer-channel messages only while no rental is active and no trip is in progress. A
 * created reservation or trip is stored in the matching datastore; the workflow is then undone
 * back to the map, the rental or ride is restored, and SpontaneousEvent is broadcast.
 */
package com.dorbetix.dorbetix.workflows.main

import android.util.Log

import com.dorbetix.model.services.dorbetix.channels.CustomerChannelMessage
import com.dorbetix.model.services.dorbetix.channels.ReservationCreated
import com.dorbetix.model.services.dorbetix.channels.TripCreated
import com.dorbetix.dorbetix.workflows.SpontaneousEvent

import io.reactivex.functions.Consumer

internal class MainWorkflowCustomerMessageConsumer(private val action: MainWorkflowCustomerChannelAction) : Consumer<CustomerChannelMessage> {

    private val workflow get() = action.workflow

    override fun accept(message: CustomerChannelMessage?) {
        // While a rental or trip is active, messages are dropped without being looked at.
        if (!workflow.provider.rentalModel().isRentalActive() && !workflow.provider.rideModel().inTrip()) {
            // The subscription ends before the message is handled, so at most one idle-time
            // message is acted on per subscription; a null or unknown message is only logged.
            workflow.customerChannelDisposable?.dispose()
            when (message) {
                is ReservationCreated -> {
                    Log.i(workflow::class.simpleName ?: "Anonymous", "got rental created event ${message.rentalId} ${message.eventId}")
                    workflow.provider.rentalDatastore().initRental(message.rentalId, message.eventId)
                    // Unwinding first means restoreRental starts its workflow over the plain map.
                    workflow.popStateToMap()
                    workflow.restoreRental()
                    workflow.sendGlobalEvent(SpontaneousEvent)
                }
                is TripCreated -> {
                    Log.i(workflow::class.simpleName ?: "Anonymous", "got trip created event ${message.tripId} ${message.state}")
                    workflow.provider.rideDatastore().tripId = message.tripId
                    workflow.popStateToMap()
                    workflow.restoreRide()
                    workflow.sendGlobalEvent(SpontaneousEvent)
                }
                else -> Log.i(workflow::class.simpleName ?: "Anonymous", "unhandled customer event $message")
            }
        }
    }
}

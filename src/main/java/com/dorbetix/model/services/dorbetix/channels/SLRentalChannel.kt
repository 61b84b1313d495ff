/*
 * Parses the rental channel's raw JSON stream into RentalChannelMessage values using the first
 * recognised top-level key. The inner object under that key is passed to the matching constructor.
 * Unknown keys and parse exceptions both become an UnknownMessage holding the JSON text, so each
 * emission in gives one emission out.
 */
package com.dorbetix.model.services.dorbetix.channels

import android.util.Log
import com.google.gson.JsonObject
import com.dorbetix.model.thirdparty.pubnub.PubNubClient
import io.reactivex.Observable

class SLRentalChannel(client: PubNubClient): MessageChannel<RentalChannelMessage>(client) {

    override fun parse(stream: Observable<JsonObject>): Observable<RentalChannelMessage> {
        return stream.map { message ->
                    Log.d(this::class.simpleName ?: "Anonymous", "+++++ JSON Object: $message")
                    // An unreadable status or type string is not an error here, because
                    // RentalEvent and RentalCancellation map it to UNKNOWN. Only thrown exceptions
                    // reach this catch, such as a key whose value is not a JSON object.
                    try {
                        // Order decides ties: a message carrying both reservationEvent and
                        // vehiclePinEvent becomes a RentalEvent.
                        when {
                            // "reservationEvent":{"rentalId":"q","type":"RENTAL_ENDED","timestamp":1493340578771}
                            message.has("reservationEvent") -> RentalEvent(message.getAsJsonObject("reservationEvent"))
                            // "reservationCancelation":{"rentalId":"q","status":"CANCELED","timestamp":1493340590945}
                            message.has("reservationCancelation") -> RentalCancellation(message.getAsJsonObject("reservationCancelation"))
                            message.has("vehicleEngineEvent") -> EngineEvent(message.getAsJsonObject("vehicleEngineEvent"))
                            message.has("remoteControlResultEvent") -> RemoteControlEvent(message.getAsJsonObject("remoteControlResultEvent"))
                            message.has("vehiclePinEvent") -> VehiclePinEvent(message.getAsJsonObject("vehiclePinEvent"))
                            message.has("failedCheckResultEvent") -> CheckFailResults(message.getAsJsonObject("failedCheckResultEvent"))
                            else -> RentalChannelMessage.UnknownMessage(message.toString())
                        }
                    } catch (ex: Exception) {
                        message.toString().let {
                            Log.w("PubNubParse", "message parse failed in RentalChannel: $it", ex)
                            RentalChannelMessage.UnknownMessage(it)
                        }
                    }
                }
    }
}

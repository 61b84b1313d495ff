/*
 * Maps each raw JSON message on the customer channel to a CustomerChannelMessage according to
 * which top-level key it carries. Every input gives exactly one output. Unrecognised keys and
 * parse exceptions both become an UnknownMessage holding the JSON text.
 */
package com.dorbetix.model.services.dorbetix.channels

import android.util.Log
import com.google.gson.JsonObject
import com.dorbetix.model.thirdparty.pubnub.PubNubClient
import io.reactivex.Observable

class SLCustomerChannel(client: PubNubClient): MessageChannel<CustomerChannelMessage>(client) {

    override fun parse(stream: Observable<JsonObject>): Observable<CustomerChannelMessage> {
        return stream.map { message ->
                    Log.d(this::class.simpleName ?: "Anonymous", "JSON Object: $message")
                    // Catching here keeps a bad message from becoming an RxJava error, which would
                    // end the stream for all later messages. For example, getAsJsonObject throws
                    // when a key's value is not a JSON object.
                    try {
                        // Keys are checked in order, so a message carrying both
                        // invalidateAuthentication and trip is handled only as InvalidateAuth.
                        when {
                            message.has("invalidateAuthentication") -> InvalidateAuth()
                            message.has("extendAuthentication") -> ExtendAuth(message.getAsJsonObject("extendAuthentication"))
                            // "reservationCreated":{"reservationEventId":"e","timestamp":1493332214933,"rentalId":"q"}
                            message.has("reservationCreated") -> ReservationCreated(message.getAsJsonObject("reservationCreated"))
                            message.has("trip") -> TripCreated(message.getAsJsonObject("trip"))
                            else -> CustomerChannelMessage.UnknownMessage(message.toString())
                        }
                    } catch (ex: Exception) {
                        message.toString().let {
                            Log.w("PubNubParse", "message parse failed in CustomerChannel: $it", ex)
                            CustomerChannelMessage.UnknownMessage(it)
                        }
                    }
                }
    }

}

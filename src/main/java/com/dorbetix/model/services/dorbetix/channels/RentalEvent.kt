/*
 * Builds a rental lifecycle event from a reservationEvent object by reading its timestamp and
 * rental id. Its type field is matched to a RentalEventResult.
 */
package com.dorbetix.model.services.dorbetix.channels

import android.util.Log
import com.google.gson.JsonObject
import com.dorbetix.model.util.getStringOrEmpty
import com.dorbetix.model.util.getTimestamp

class RentalEvent(message: JsonObject) : RentalChannelMessage() {
    val timestamp = message.getTimestamp("timestamp")
    val rentalId = message.getStringOrEmpty("rentalId")
    val result: RentalEventResult

    init {
        // missing or unexpected values are logged and fall back to UNKNOWN
        val value = message.get("type")?.asString
        // The match is exact and case-sensitive: "RENTAL_ENDED" gives RENTAL_ENDED, while
        // "rental_ended" falls through to UNKNOWN.
        result = RentalEventResult.values().firstOrNull { it.name == value } ?: run {
            Log.w("PubNubParse", "unexpected value '$value' of type ${RentalEventResult::class.simpleName ?: "Anonymous"} in message field type")
            RentalEventResult.UNKNOWN
        }
    }
}

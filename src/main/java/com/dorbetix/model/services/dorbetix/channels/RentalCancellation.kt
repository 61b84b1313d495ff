/*
 * Builds a cancellation update from a reservationCancelation object by reading its timestamp,
 * rental id and status. The status text is matched to a RentalCancellationResult by exact enum
 * name.
 */
package com.dorbetix.model.services.dorbetix.channels

import android.util.Log
import com.google.gson.JsonObject
import com.dorbetix.model.util.getStringOrEmpty
import com.dorbetix.model.util.getTimestamp

class RentalCancellation(message: JsonObject) : RentalChannelMessage() {
    val timestamp = message.getTimestamp("timestamp")
    val rentalId = message.getStringOrEmpty("rentalId")
    val status: RentalCancellationResult

    init {
        // missing or unexpected values are logged and fall back to UNKNOWN
        val value = message.get("status")?.asString
        // Case matters: "CANCELED" gives CANCELED, but "canceled" or an absent status field gives
        // UNKNOWN.
        status = RentalCancellationResult.values().firstOrNull { it.name == value } ?: run {
            Log.w("PubNubParse", "unexpected value '$value' of type ${RentalCancellationResult::class.simpleName ?: "Anonymous"} in message field status")
            RentalCancellationResult.UNKNOWN
        }
    }
}

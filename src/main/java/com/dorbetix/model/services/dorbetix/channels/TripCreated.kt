/*
 * Holds the timestamp, trip id and state read from a customer channel trip object; the state stays
 * as raw text.
 */
package com.dorbetix.model.services.dorbetix.channels

import com.google.gson.JsonObject
import com.dorbetix.model.util.getStringOrEmpty
import com.dorbetix.model.util.getTimestamp

class TripCreated(message: JsonObject) : CustomerChannelMessage() {
    val timestamp =  message.getTimestamp("timestamp")
    val tripId = message.getStringOrEmpty("tripId")
    val state = message.getStringOrEmpty("state")
}

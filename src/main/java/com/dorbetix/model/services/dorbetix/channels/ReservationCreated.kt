/*
 * Holds the timestamp, rental id and reservation event id read from the reservationCreated object
 * that the customer channel passes in.
 */
package com.dorbetix.model.services.dorbetix.channels

import com.google.gson.JsonObject
import com.dorbetix.model.util.getStringOrEmpty
import com.dorbetix.model.util.getTimestamp

class ReservationCreated(message: JsonObject) : CustomerChannelMessage() {
    val timestamp =  message.getTimestamp("timestamp")
    val rentalId = message.getStringOrEmpty("rentalId")
    val eventId = message.getStringOrEmpty("reservationEventId")
}

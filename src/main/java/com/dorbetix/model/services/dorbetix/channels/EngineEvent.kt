/*
 * Rental-channel message that carries only the timestamp read from its timestamp field.
 */
package com.dorbetix.model.services.dorbetix.channels

import com.google.gson.JsonObject
import com.dorbetix.model.util.getTimestamp

class EngineEvent(message: JsonObject) : RentalChannelMessage() {
	val timestamp = message.getTimestamp("timestamp")
}

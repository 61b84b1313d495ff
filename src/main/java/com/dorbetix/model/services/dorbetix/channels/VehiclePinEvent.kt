package com.dorbetix.model.services.dorbetix.channels

import android.util.Log
import com.google.gson.JsonObject

/**
 * "vehiclePinEvent":{"rentalId":"q","pinEvent":"PIN_REQUEST","timestamp":"2017-04-27T18:30:49.614"}
 */
class VehiclePinEvent(message: JsonObject) : RentalChannelMessage() {
	/**
	 * Falls back to UNKNOWN, with a warning, when the field is absent or matches no constant.
	 */
	val pinEvent = message.get("pinEvent")?.asString.let { asString ->
		PINEvent.values().find { it.name == asString } ?: PINEvent.UNKNOWN.also {
			Log.w("PubNubParse", "unexpected value '$asString' of type ${PINEvent::class.simpleName ?: "Anonymous"} in message field pinEvent")
		}
	}
}

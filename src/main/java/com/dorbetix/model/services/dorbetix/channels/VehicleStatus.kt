package com.dorbetix.model.services.dorbetix.channels

import com.google.gson.JsonObject
import com.dorbetix.model.util.getStringOrEmpty

/**
 * "vehicleStatus":{"vehicleId":"1234","status":"BOOKED","timestamp":"2017-04-27T18:30:49.614"}
 */
class VehicleStatus(message: JsonObject) : DriveChannelMessage() {
	/**
	 * Empty when the message names no vehicle, so it matches no rented car.
	 */
	val vehicleId = message.getStringOrEmpty("vehicleId")
}

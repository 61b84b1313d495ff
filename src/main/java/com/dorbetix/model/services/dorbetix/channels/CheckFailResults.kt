/*
 * Turns a rental-channel message into a timestamp and two lists of failed checks, one for ending a
 * trip and one for parking. Built without a message, it has timestamp -1 and empty lists.
 */
package com.dorbetix.model.services.dorbetix.channels

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.dorbetix.model.util.getTimestamp

class CheckFailResults(message: JsonObject? = null) : RentalChannelMessage() {
	val timestamp = if (message != null) message.getTimestamp("timestamp") else -1L
	val endTripChecks = if (message != null) parseCheckResults(message.getAsJsonArray("failedEndTripChecks")) else emptyList()
	val parkChecks = if (message != null) parseCheckResults(message.getAsJsonArray("failedParkChecks")) else emptyList()
	
	private fun parseCheckResults(values: JsonArray?): List<CheckResult> {
		if (values == null) return emptyList()
		// Names with no matching CheckResult are dropped without a log, so ["DOORS_CHECK", "FOO"]
		// yields [DOORS_CHECK].
		return values.mapNotNull { value ->
			val enumField = value?.asString
			CheckResult.values().find { it.name == enumField }
		}
	}
}

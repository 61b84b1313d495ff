/*
 * Reads a rental-channel remote-control message into a timestamp and three enums: the command as
 * CheckType, its result and the door status. Each enum is matched by exact constant name and falls
 * back to UNKNOWN with a warning.
 */
package com.dorbetix.model.services.dorbetix.channels

import android.util.Log
import com.google.gson.JsonObject
import com.dorbetix.model.util.getTimestamp

class RemoteControlEvent(message: JsonObject) : RentalChannelMessage() {
	val timestamp = message.getTimestamp("timestamp")
	/**
	 * A missing field gives null here, which matches no name, so it also ends as UNKNOWN and logs
	 * 'null'. Matching is case-sensitive, so "lock" becomes UNKNOWN, not LOCK.
	 */
	val command = message.get("command")?.asString.let { asString ->
		CheckType.values().find { it.name == asString } ?: CheckType.UNKNOWN.also {
			Log.w("PubNubParse", "unexpected value '$asString' of type ${CheckType::class.simpleName ?: "Anonymous"} in message field command")
		}
	}
	val result = message.get("result")?.asString.let { asString ->
		RemoteControlResult.values().find { it.name == asString } ?: RemoteControlResult.UNKNOWN.also {
			Log.w("PubNubParse", "unexpected value '$asString' of type ${RemoteControlResult::class.simpleName ?: "Anonymous"} in message field result")
		}
	}
	val doorStatus = message.get("doorStatus")?.asString.let { asString ->
		DoorStatus.values().find { it.name == asString } ?: DoorStatus.UNKNOWN.also {
			Log.w("PubNubParse", "unexpected value '$asString' of type ${DoorStatus::class.simpleName ?: "Anonymous"} in message field doorStatus")
		}
	}
}

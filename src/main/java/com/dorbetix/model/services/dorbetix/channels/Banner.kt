/*
 * Holds a broadcast banner's text and action, built either directly or from a JSON message whose
 * action string is matched against NotificationAction constant names.
 */
package com.dorbetix.model.services.dorbetix.channels

import android.util.Log
import com.google.gson.JsonObject
import com.dorbetix.model.util.getStringOrEmpty

class Banner(private val text: String, private val action: NotificationAction) : BroadcastChannelMessage() {
	/**
	 * A missing or unmatched action, including a case difference such as "show", becomes NONE
	 * after a warning log.
	 */
	constructor(message: JsonObject) : this(
		message.getStringOrEmpty("text"),
		message.get("action")?.asString.let { field ->
			NotificationAction.values().find { it.name == field } ?: NotificationAction.NONE.also {
				Log.w("PubNubParse", "unexpected value '$field' of type ${NotificationAction::class.simpleName ?: "Anonymous"} in message field action")
			}
		}
	)

	fun getText() = text

	fun getAction() = action
}

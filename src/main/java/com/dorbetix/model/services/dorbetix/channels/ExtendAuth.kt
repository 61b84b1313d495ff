/*
 * Customer-channel message that carries the expiration time read from expirationTime, passing 0 as
 * getTimestamp's extra argument.
 */
package com.dorbetix.model.services.dorbetix.channels

import com.google.gson.JsonObject
import com.dorbetix.model.util.getTimestamp

class ExtendAuth(message: JsonObject) : CustomerChannelMessage() {
	val expirationTime = message.getTimestamp("expirationTime", 0)
}

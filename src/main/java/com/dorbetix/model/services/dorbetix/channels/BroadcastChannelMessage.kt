/*
 * Sealed base for broadcast-channel messages such as Banner and Outage, with UnknownMessage
 * wrapping a raw string.
 */
package com.dorbetix.model.services.dorbetix.channels

sealed class BroadcastChannelMessage {
	class UnknownMessage(val message: String) : BroadcastChannelMessage()
}

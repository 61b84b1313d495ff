/*
 * Sealed base for drive-channel messages, with UnknownMessage wrapping a raw string.
 */
package com.dorbetix.model.services.dorbetix.channels

sealed class DriveChannelMessage {
	class UnknownMessage(val message: String) : DriveChannelMessage()
}

/*
 * Sealed base for customer-channel messages such as ExtendAuth and InvalidateAuth, with
 * UnknownMessage wrapping a string.
 */
package com.dorbetix.model.services.dorbetix.channels

sealed class CustomerChannelMessage {
	class UnknownMessage(val message: String) : CustomerChannelMessage()
}

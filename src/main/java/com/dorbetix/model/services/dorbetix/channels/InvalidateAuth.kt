/*
 * Customer-channel message with no payload; its type alone distinguishes it.
 */
package com.dorbetix.model.services.dorbetix.channels

class InvalidateAuth : CustomerChannelMessage()

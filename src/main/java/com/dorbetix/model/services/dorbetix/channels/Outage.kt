/*
 * Singleton broadcast message with no payload, so every outage notice is this one instance.
 */
package com.dorbetix.model.services.dorbetix.channels

object Outage : BroadcastChannelMessage()

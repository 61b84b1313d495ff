/*
 * Casts a broadcast message to Banner; any other message makes the cast throw ClassCastException,
 * so this belongs after a Banner-only filter.
 */
package com.dorbetix.dorbetix.workflows.main

import com.dorbetix.model.services.dorbetix.channels.Banner
import com.dorbetix.model.services.dorbetix.channels.BroadcastChannelMessage

import io.reactivex.functions.Function

internal object MainWorkflowBannerMapper : Function<BroadcastChannelMessage, Banner> {

    override fun apply(message: BroadcastChannelMessage) = message as Banner

}

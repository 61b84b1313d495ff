/*
 * Filters broadcast channel messages so that only Outage instances pass; every other message type
 * is dropped.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.channels.BroadcastChannelMessage
import com.dorbetix.model.services.dorbetix.channels.Outage

import io.reactivex.functions.Predicate

internal object OutageMessageFilter : Predicate<BroadcastChannelMessage> {
    override fun test(t: BroadcastChannelMessage): Boolean = t is Outage
}

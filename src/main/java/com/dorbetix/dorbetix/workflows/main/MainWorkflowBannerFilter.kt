/*
 * Predicate that keeps only Banner messages from a broadcast stream, the same test that
 * checkNotifications writes inline.
 */
package com.dorbetix.dorbetix.workflows.main

import com.dorbetix.model.services.dorbetix.channels.Banner
import com.dorbetix.model.services.dorbetix.channels.BroadcastChannelMessage

import io.reactivex.functions.Predicate

internal object MainWorkflowBannerFilter : Predicate<BroadcastChannelMessage> {

    override fun test(message: BroadcastChannelMessage) = message is Banner

}

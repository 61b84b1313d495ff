/*
 * Turns a marketing message response into a broadcast channel message, picking the variant by the
 * in-app notification type: a web view, a banner, or an unknown message.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.channels.Banner
import com.dorbetix.model.services.dorbetix.channels.BroadcastChannelMessage
import com.dorbetix.model.services.dorbetix.channels.NotificationAction
import com.dorbetix.model.services.dorbetix.channels.WebView
import com.dorbetix.model.services.dorbetix.endpoints.MarketingMessageResponse
import io.reactivex.functions.Function

internal object BroadcastMessageMapper : Function<MarketingMessageResponse, BroadcastChannelMessage> {

    override fun apply(message: MarketingMessageResponse): BroadcastChannelMessage {

        // A missing notification gives a null type, which falls into the unknown branch.
        return when (message.inAppNotification?.type) {
            "WEB_VIEW" -> {
                WebView(message.inAppNotification?.webViewUrl ?: "")
            }

            "BANNER" -> {
                val type = message.inAppNotification?.text ?: ""
                val action = message.inAppNotification?.action ?: ""
                var target: NotificationAction? = null
                // The action string must equal an enum constant name exactly, including case; an
                // empty or unmatched action leaves the banner with NONE.
                for (noti in NotificationAction.values()) {
                    if (noti.name == action) {
                        target = noti
                        break
                    }
                }
                Banner(type, target ?: NotificationAction.NONE)
            }
            else -> {
                BroadcastChannelMessage.UnknownMessage("unknown format")
            }
        }
    }
}

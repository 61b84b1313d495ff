/*
 * Turns the raw JSON stream of a broadcast channel into BroadcastChannelMessage values. Only
 * messages carrying an inAppNotification object get through, and that object's type field picks
 * the message class. Anything unmatched, or anything whose parsing throws, becomes an
 * UnknownMessage, so the stream keeps going.
 */
package com.dorbetix.model.services.dorbetix.channels

import android.util.Log
import com.google.gson.JsonObject
import com.dorbetix.model.thirdparty.pubnub.PubNubClient
import com.dorbetix.model.util.getStringOrEmpty
import io.reactivex.Observable

class SLBroadcastChannel(client: PubNubClient): MessageChannel<BroadcastChannelMessage>(client) {

    override fun parse(stream: Observable<JsonObject>): Observable<BroadcastChannelMessage> {
        // Messages without an inAppNotification object are dropped here rather than turned into
        // UnknownMessage, so they produce no emission at all.
        return stream
            .filter { it.has("inAppNotification") && it.get("inAppNotification").isJsonObject }
            .map { it.getAsJsonObject("inAppNotification") }
            .map { message ->
                Log.d(this::class.simpleName ?: "Anonymous", "JSON Object: $message")
                // An exception escaping map would reach subscribers as an RxJava error and end the
                // stream, so each failure is caught here instead.
                try {
                    when (message.getStringOrEmpty("type")) {
                        "WEB_VIEW" -> WebView(message)
                        "OUTAGE" -> Outage
                        "BANNER" -> Banner(message)
                        else -> BroadcastChannelMessage.UnknownMessage(message.toString())
                    }
                } catch (ex: Exception) {
                    message.toString().let {
                        Log.w("PubNubParse", "message parse failed in CustomerChannel: $it", ex)
                        BroadcastChannelMessage.UnknownMessage(it)
                    }
                }
            }
    }

}

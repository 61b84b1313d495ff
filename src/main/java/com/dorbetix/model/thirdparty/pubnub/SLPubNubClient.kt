/*
 * Wraps one PubNub client that both subscribes to channels and receives their callbacks, because
 * the class is its own SubscribeCallback. Each channel name maps to a PublishSubject, and
 * message() pushes incoming JSON into the matching subject, so callers observe a channel through
 * the Observable that subscribe() returns. unsubscribe() drops a channel and disconnects once none
 * remain. An unexpected disconnect of a subscribe operation arms a three-second timer that
 * resubscribes all tracked channels, and a connected status cancels it.
 */
package com.dorbetix.model.thirdparty.pubnub

import android.util.Log

import com.google.gson.JsonElement
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNOperationType
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult
import com.dorbetix.model.util.ifNullOrDisposed

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class SLPubNubClient : SubscribeCallback(), PubNubClient {

    /**
     * Maps each channel name to its subject; the key set is the channel list sent on every
     * subscribe, resubscribe and push call.
     */
    private var channels: MutableMap<String, PublishSubject<JsonElement>> = ConcurrentHashMap()
    private val pubnub = run {
        val configuration = PNConfiguration().apply { subscribeKey = "YOUR_PUBNUB_SUBSCRIBE_KEY" }
        // The setting dorbetix.pubnub.origin points the client at another origin, without TLS.
        System.getProperty("dorbetix.pubnub.origin")?.let { configuration.setOrigin(it).setSecure(false) }
        // Registering this object as listener routes status, presence and message callbacks into
        // the overrides below.
        PubNub(configuration).also { it.addListener(this) }
    }
    private var timer: Disposable? = null

    override fun subscribe(channel: String): Observable<JsonElement> {
        // Repeat calls for a known channel return the same subject without touching PubNub.
        return channels[channel] ?: let {
            val observable = PublishSubject.create<JsonElement>()
            channels[channel] = observable
            // Subscribes to the whole key set, new channel included, rather than just the new one.
            pubnub.subscribe().channels(channels.keys.toList()).execute()
            observable
        }
    }

    override fun unsubscribe(channel: String) {
        if (channels.containsKey(channel)) {
            channels.remove(channel)
            // Only the removed channel is unsubscribed; the rest stay live.
            pubnub.unsubscribe()
                    .channels(listOf(channel))
                    .execute()

            if (channels.isEmpty()) {
                Log.d("PubNub", "disconnect client")
                pubnub.disconnect()
            }
        }
    }

    override fun listenToPushNotifications(token: String) {
        // Skipped on a blank token or when there are no channels; only channels tracked now are
        // registered, so channels subscribed later need another call.
        if (token.isNotBlank() && channels.isNotEmpty()) {
            pubnub.addPushNotificationsOnChannels()
                    .pushType(PNPushType.GCM)
                    .channels(channels.keys.toList())
                    .deviceId(token)
                    .async(object : PNCallback<PNPushAddChannelResult>() {
                        override fun onResponse(result: PNPushAddChannelResult?, status: PNStatus?) {
                            Log.d("PubNub", "notifications subscribed: $result, status: $status")
                        }
                    })
        }
    }

    override fun stopListeningPushNotifications(token: String) {
        if (token.isNotBlank() && channels.isNotEmpty()) {
            pubnub.removePushNotificationsFromChannels()
                    .pushType(PNPushType.GCM)
                    .channels(channels.keys.toList())
                    .deviceId(token)
                    .async(object : PNCallback<PNPushRemoveChannelResult>() {
                        override fun onResponse(result: PNPushRemoveChannelResult?, status: PNStatus?) {
                            Log.d("PubNub", "notifications unsubscribed: $result, status: $status")
                        }
                    })
        }
    }

    override fun status(pubnub: PubNub, status: PNStatus) {
        val outcome = if (status.isError) "error" else "success"
        Log.d("PubNub", "operation: ${status.operation} :: ${status.category} :: $outcome")
        when (status.operation) {
            PNOperationType.PNSubscribeOperation -> {
                when (status.category) {
                    // Only subscribe-operation disconnects start a reconnect; other categories are
                    // just logged.
                    PNStatusCategory.PNUnexpectedDisconnectCategory -> startTimer()
                    PNStatusCategory.PNConnectedCategory -> {
                        // A successful connect or reconnect cancels any pending reconnect timer.
                        timer?.dispose()
                        timer = null
                    }
                    else -> Log.e("PubNub", "category not handled: ${status.operation}")
                }
            }
            else -> Log.e("PubNub", "operation not handled: ${status.operation}")
        }
    }

    override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {
        Log.d("PubNub", "channel: ${presence.channel}, presence: ${presence.event}")
    }

    override fun message(pubnub: PubNub, message: PNMessageResult) {
        Log.d("PubNub", "channel: ${message.channel}, message: ${message.message}")
        // Messages for channels not in the map are dropped, and a PublishSubject delivers only to
        // observers subscribed at that moment.
        channels[message.channel]?.onNext(message.message)
    }

    private fun startTimer() {
        timer.ifNullOrDisposed {
            // Fires after three seconds, resubscribes with the current key set, then disposes
            // itself, so it runs once per arming.
            timer = Observable.interval(3, TimeUnit.SECONDS)
                    .subscribe {
                        pubnub.subscribe().channels(channels.keys.toList()).execute()
                        timer?.dispose()
                    }
        }
    }
}

/*
 * Base for typed channel readers. messages subscribes to a PubNubClient channel, keeps only
 * JsonObject items, and hands that stream to the subclass's parse to map into T.
 * listenToNotifications only forwards a token to the client.
 */
package com.dorbetix.model.services.dorbetix.channels

import com.google.gson.JsonObject
import com.dorbetix.model.thirdparty.pubnub.PubNubClient
import io.reactivex.Observable

abstract class MessageChannel<T>(protected val client: PubNubClient) {
	
	fun messages(channel: String): Observable<T> {
		// Non-object payloads are dropped here, so parse only ever receives JsonObject items.
		val stream = client
			.subscribe(channel)
			.filter { it is JsonObject }
			.map { it as JsonObject }
			
		return parse(stream)
	}
	
	fun listenToNotifications(token: String) {
		client.listenToPushNotifications(token)
	}
	
	protected abstract fun parse(stream: Observable<JsonObject>): Observable<T>
}

/*
 * Parses the drive channel's raw JSON stream. Messages that carry a vehicleStatus object become
 * VehicleStatus. Everything else, including messages whose parsing throws, becomes
 * DriveChannelMessage.UnknownMessage holding the original JSON text.
 */
package com.dorbetix.model.services.dorbetix.channels

import android.util.Log
import com.google.gson.JsonObject
import com.dorbetix.model.thirdparty.pubnub.PubNubClient
import io.reactivex.Observable

class SLDriveChannel(client: PubNubClient): MessageChannel<DriveChannelMessage>(client) {

    override fun parse(stream: Observable<JsonObject>): Observable<DriveChannelMessage> {
        return stream.map { message ->
                    Log.d(this::class.simpleName ?: "Anonymous", "+++++ JSON Object: $message")
                    // Without this catch, an exception would reach the Observable as an error and
                    // stop delivery of later vehicle updates.
                    try {
                        when {
                            message.has("vehicleStatus") -> VehicleStatus(message.getAsJsonObject("vehicleStatus"))
                            else -> DriveChannelMessage.UnknownMessage(message.toString())
                        }
                    } catch (ex: Exception) {
                        message.toString().let {
                            Log.w("PubNubParse", "message parse failed in DriveChannel: $it", ex)
                            DriveChannelMessage.UnknownMessage(it)
                        }
                    }
                } ?: throw IllegalStateException("couldn't create stream observable from pubnub client")
    }

}

package com.dorbetix.model.services.dorbetix.channels

import com.google.gson.JsonObject
import com.dorbetix.model.util.getStringOrEmpty

/**
 * A marketing page to show; a missing webViewUrl gives an empty url.
 */
class WebView(val url: String) : BroadcastChannelMessage() {
	constructor(message: JsonObject) : this(message.getStringOrEmpty("webViewUrl"))
}

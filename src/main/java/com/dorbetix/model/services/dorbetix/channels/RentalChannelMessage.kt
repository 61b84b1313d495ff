package com.dorbetix.model.services.dorbetix.channels

sealed class RentalChannelMessage {
    /**
     * Holds the raw JSON text of a payload no parser recognized or could parse.
     */
    class UnknownMessage(val message: String) : RentalChannelMessage()
}

package com.dorbetix.model.services.dorbetix.channels

/*
{
  "reservationEvent": {
    "rentalId": "1340632",
    "type": "RENTAL_STARTED | RENTAL_ENDED | RESERVATION_ACK | RESERVATION_UPDATED",
    "timestamp": 1493260249614
  }
}

{
  "reservationCancelation": {
    "rentalId": "1340632",
    "status": "INITIATED | ERROR | CANCELED",
    "timestamp": 1493260249614
  }
}
*/

sealed class RentalChannelMessage {
    /**
     * Holds the raw JSON text of a payload no parser recognized or could parse.
     */
    class UnknownMessage(val message: String) : RentalChannelMessage()
}

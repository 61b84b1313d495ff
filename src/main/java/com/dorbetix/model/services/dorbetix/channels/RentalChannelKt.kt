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

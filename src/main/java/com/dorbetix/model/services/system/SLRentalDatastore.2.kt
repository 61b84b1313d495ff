package com.dorbetix.model.services.system

/**
 * File and key names for stored rental data. Changing any value makes entries saved under the old
 * name unreachable.
 */
const val RENTAL_DS_FILE = "rental_data_store"
const val RENTAL_ID = "id"
const val EVENT_ID = "event_id"
const val LAST_COMMAND = "last_command"
const val CAR_ID = "car_id"
const val DOOR_STATUS = "door_status"
const val LATITUDE = "latitude"
const val LONGITUDE = "longitude"
const val BOOKED_TIME = "booked_time"
const val CREATED_TIME = "created_time"
const val PIN_REQUEST = "pin_request"
const val PARKED = "parked"
const val PIN_EVENT = "pin_event"
const val VALID_UNTIL = "valid_until"
const val PREVIOUS_ID = "previous_id"
const val SIGNALS_LEFT = "signals_left"
const val LOCATION_PROVIDER = "locationProvider"

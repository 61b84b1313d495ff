/*
 * Shared test fixtures for the model layer: an auth token, customer records, a fixed location and
 * address, drive cars, a ride, a rental, shared services, a ride receipt and a raw car-type JSON
 * string. The fixtures are built from the same constants, so coordinates, plate and IDs agree
 * across objects. Every top-level val is built once when the file is first loaded, so later
 * changes to the `var` constants do not reach objects that were already built from them.
 */
package com.dorbetix.model.util

import android.location.Address
import android.location.Location
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.endpoints.RideCar
import com.dorbetix.model.database.daos.RideReceipt
import com.dorbetix.model.database.daos.makeCarFromResponse
import com.dorbetix.model.services.dorbetix.endpoints.CustomerInfo
import com.dorbetix.model.services.dorbetix.endpoints.DriveCarLocation
import com.dorbetix.model.services.dorbetix.endpoints.DriveCarResponse
import com.dorbetix.model.services.dorbetix.endpoints.Personalization
import com.dorbetix.model.services.dorbetix.endpoints.RentalResponse
import com.dorbetix.model.services.dorbetix.endpoints.SharedService
import com.dorbetix.model.services.dorbetix.endpoints.StripeToken
import com.dorbetix.model.services.system.AuthProfile
import com.dorbetix.model.services.system.CustomerProfile
import java.util.Locale

//AuthProfile
const val AUTH_TOKEN = "AUTH_TOKEN"
val AUTH_PROFILE = AuthProfile(AUTH_TOKEN)

//CustomerProfile
const val TEST_CUSTOMER_ID = "7"
const val AUTH_FIRST_NAME = "John"
const val AUTH_LAST_NAME = "Doe"
/**
 * This is a `var`, but CUSTOMER_INFO and CUSTOMER_PROFILE copy its value when they are built, so
 * changing it later does not change them.
 */
var TEST_PHONE = "1234567890"
const val TEST_EMAIL = "test@example.com"
val CUSTOMER_INFO = CustomerInfo(
    TEST_CUSTOMER_ID,
    AUTH_FIRST_NAME,
    AUTH_LAST_NAME,
    TEST_PHONE,
    TEST_EMAIL,
    null,
    false,
    false,
    false,
    false,
    false,
    0,
    null,
    false,
    emptyList(),
    -1,
    Personalization()
)
/**
 * Built from the same ID, names and phone as CUSTOMER_INFO, so both customer records describe one
 * customer.
 */
val CUSTOMER_PROFILE = CustomerProfile(
    TEST_CUSTOMER_ID,
    AUTH_FIRST_NAME,
    AUTH_LAST_NAME,
    TEST_PHONE,
    "",
    "",
    emptyList(),
    Personalization(),
    false,
    false,
    false,
    false,
    false,
    -1
)

const val TEST_PASSWORD = "Passw0rd!"
const val TEST_VERIFICATION_CODE = "999"

//Stripe
val STRIPE = StripeToken("pk_test_PLACEHOLDER")

//Location
const val LATITUDE = 47.608282089319030
const val LONGITUDE = -122.389828231063280
const val ADDRESS_THOROUGH_FARE = "Sample Road"
const val ADDRESS_SUB_THOROUGH_FARE = "100"
/**
 * A compile-time template that joins the two parts above into "100 Sample Road", which is the
 * value ADDRESS and DRIVE_RESPONSE expose.
 */
const val ADDRESS_LINE = "$ADDRESS_SUB_THOROUGH_FARE $ADDRESS_THOROUGH_FARE"

/**
 * Overriding the getters makes the coordinates fixed: any setter called on this object leaves what
 * latitude and longitude return unchanged.
 */
val LOCATION = object: Location("") {
    override fun getLatitude(): Double {
        return LATITUDE
    }
    override fun getLongitude(): Double {
        return LONGITUDE
    }
    override fun toString(): String {
        return "Test Location $LATITUDE $LONGITUDE"
    }
}

val ADDRESS = object: Address(Locale.ENGLISH) {
    // Ignores the index and returns the same full line for every index, so callers asking for any
    // address line get ADDRESS_LINE.
    override fun getAddressLine(index: Int): String {
        return ADDRESS_LINE
    }
    override fun getSubThoroughfare(): String {
        return ADDRESS_SUB_THOROUGH_FARE
    }
    override fun getThoroughfare(): String {
        return ADDRESS_THOROUGH_FARE
    }
    override fun toString(): String {
        return "$subThoroughfare $thoroughfare"
    }
}

//Drive
const val DRIVE_ID: Long = 1L
const val PLATE = "071HIO"
const val CAR_TYPE_ID = 20
const val FLEET_ID = "1"
const val FUEL = 0.25
const val RANGE = 92.75
/**
 * Aliases RANGE, so fuel range and battery both read 92.75 in the drive responses.
 */
const val BATTERY = RANGE
val SERVICE_IDS = listOf(17,56,65,55)
/**
 * Shares 17 with SERVICE_IDS but adds 21 and 71, matching the SERVICE_21 and SERVICE_71 fixtures
 * below.
 */
val SERVICES_71 = listOf(17,21,71)
const val VIN = "vin123"
const val MAKE = "BMW i3"
const val IMAGE_URL = "http://image.com"
const val CAPACITY  = 4

val DRIVE_LOCATION = DriveCarLocation(LATITUDE, LONGITUDE)
val DRIVE_RESPONSE = DriveCarResponse(DRIVE_ID,
    DRIVE_LOCATION,
    ADDRESS_LINE,
    PLATE, CAR_TYPE_ID,
    FLEET_ID,
    FUEL,
    RANGE,
    null,
    BATTERY,
    true,
    MAKE,
    null,
    IMAGE_URL,
    CAPACITY,
    SERVICE_IDS,
    VIN
)

/**
 * Matches DRIVE_RESPONSE except that its service list is SERVICES_71 and that it passes no VIN
 * argument.
 */
val DRIVE_RESPONSE_2 = DriveCarResponse(DRIVE_ID,
        DRIVE_LOCATION, ADDRESS_LINE,
        PLATE,
        CAR_TYPE_ID,
        FLEET_ID,
        FUEL,
        RANGE,
        null,
        BATTERY,
        true,
        MAKE,
        null,
        IMAGE_URL,
        CAPACITY,
        SERVICES_71
)

/**
 * Both cars are built through the real conversion function, so their fields depend on what
 * makeCarFromResponse does with each response.
 */
val DRIVE_CAR = makeCarFromResponse(DRIVE_RESPONSE)
val DRIVE_CAR_71 = makeCarFromResponse(DRIVE_RESPONSE_2)

//Ride
const val RIDE_ID = 2L
val RIDE = RideCar(
    RIDE_ID,
    LATITUDE,
    LONGITUDE,
    PLATE,
    false
)

var START_DATE_TIME = "2018-09-06T02:54:13.498873Z"
var END_DATE_TIME = "2018-09-06T03:54:13.498873Z"
var BOOKED_DATE_TIME = "2018-09-07T02:54:13.498873Z"
/**
 * Copies END_DATE_TIME when the file loads, so reassigning END_DATE_TIME later does not move the
 * rental's end.
 */
var RENTAL_VALID_UNTIL = END_DATE_TIME
var SCHEDULED_REQUEST_ID = 999
val WAS_SCHEDULED = false
const val RENTAL_CAR_ID = "1"
const val RENTAL_ID = "3"
const val EVENT_ID = "9"

val RENTAL_RESPONSE = RentalResponse(
    RENTAL_ID,
    START_DATE_TIME,
    EVENT_ID,
    RENTAL_VALID_UNTIL,
    "ACTIVE",
    RENTAL_CAR_ID,
    BOOKED_DATE_TIME,
    SCHEDULED_REQUEST_ID,
    "service_id",
    WAS_SCHEDULED
)

val SERVICE_17 = SharedService(
    LATITUDE,
    LONGITUDE,
    "",
    "17",
    "carsharing",
    "",
    20,
    "Carsharing Service 17"
)

val SERVICE_21 = SharedService(
    LATITUDE,
    LONGITUDE,
    "",
    "21",
    "carsharing",
    "",
    20,
    "Carsharing Service 25"
)

val SERVICE_56= SharedService(
    LATITUDE,
    LONGITUDE,
    "",
    "56",
    "carsharing",
    "",
    20,
    "Carsharing Service 56"
)

/**
 * Unlike the other three services, its type string is "E2E Ticketing" rather than "carsharing".
 */
val SERVICE_71= SharedService(
    LATITUDE,
    LONGITUDE,
    "",
    "71",
    "E2E Ticketing",
    "",
    20,
    "Fleet management Service 71"
)

/**
 * Location is written with its full package name because android.location.Location is also
 * imported into this file.
 */
val RIDE_RECEIPT =
    RideReceipt(RIDE_ID.toString(),
        START_DATE_TIME,
        END_DATE_TIME,
        com.dorbetix.model.services.dorbetix.endpoints.Location(LATITUDE, LONGITUDE),
        com.dorbetix.model.services.dorbetix.endpoints.Location(LATITUDE, LONGITUDE),
        "",
        "BMW",
        "AZM8809",
        "",
        "",
        0.00,
        0.00,
        "4242")

/**
 * A raw triple-quoted string holding an unparsed JSON object, kept in text form for code that
 * decodes a car type itself.
 */
var CAR_TYPE_JSON = """{
        "id": "4",
        "detailText": "BMW i3 + Range Extender",
        "estimatedFuelEfficiencyDisplay": "80-180mi",
        "iconImageURL": "",
        "maxPassengers": 4,
        "motorType": "electric w/range extender",
        "name": "BMW I3 +REX",
        "resourceURI": "https://api.example/v1/vehicle/types/4",
        "transmissionType": "automatic",
        "updatedAtDatetime": "2018-02-05T23:24:32.262197Z",
        "vehicleImageURL": "https://media.example/uploads/vehicles/display_pics/a90e74af-2200-496f-b2cc-1df9e17a27e6.png",
        "make": "BMW",
        "model": "i3",
        "luggageInformation": "4 Carry-on bags",
        "doorCount": 4,
        "driveTrain": "RWD",
        "filterGroup": "BMW i3 (electric)",
        "filterGroupImageUrl": "https://media.example/uploads/vehicles/filter_group_pics/BMW_i3_electric.png"
    }"""

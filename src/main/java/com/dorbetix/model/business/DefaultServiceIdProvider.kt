/*
 * Holds fixed names and ids for the driver and E2E ticketing services, a hardcoded SharedService
 * list, and predicates that match a service only when both its id and its name equal those
 * constants.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.SharedService

const val E2E_TICKETING_SERVICE_NAME = "E2E Ticketing3"
const val E2E_TICKETING_SERVICE_ID = 71

const val DRIVER_SERVICE_NAME = "DorbeTix DRIVER"
const val DRIVER_SERVICE_ID = 6

/**
 * Builds a new list on each call; none of its strings equals either constant name, so neither
 * predicate holds for these entries.
 */
fun getDefaultServiceIds(): List<SharedService> {
    return listOf(
        SharedService(
            47.629091,
            -122.320955,
            "",
            "1",
            "carsharing",
            "Seattle, WA",
            13_000,
            "DorbeTix Seattle"
        ),
        SharedService(
            45.520688,
            -122.678968,
            "",
            "2",
            "carsharing",
            "Portland, OR",
            100_000,
            "DorbeTix Portland"
        ),
        SharedService(
            47.613217,
            -74.455184,
            "",
            "3",
            "carsharing",
            "New York, NY",
            350_000,
            "DorbeTix Brooklyn"
        ),
        SharedService(
                38.723205,
                -149.310078,
                "",
                "5",
                "ridesharing",
                "Seattle, WA",
                1,
                "DorbeTix Ride Seattle"
        )
    )
}

/**
 * Both checks must pass: a service with id 6 under any other name returns false.
 */
fun isDriverService(service: SharedService): Boolean {
    return service.id.toInt() == DRIVER_SERVICE_ID
            && service.name == DRIVER_SERVICE_NAME
}

fun isTicketingService(service: SharedService): Boolean {
    return service.id.toInt() == E2E_TICKETING_SERVICE_ID
            && service.name == E2E_TICKETING_SERVICE_NAME
}

/**
 * JvmName keeps this extension and the top-level function, which share a JVM signature, from
 * clashing.
 */
@JvmName("isDriverServiceOf")
fun SharedService.isDriverService() = isDriverService(this)

@JvmName("isTicketingServiceOf")
fun SharedService.isTicketingService() = isTicketingService(this)

package com.dorbetix.model.business

/**
 * Adding a value breaks every exhaustive when expression over EtaType.
 */
enum class EtaType {
    EtaOnly, // don't show route (only eta time)
    EtaAndRoute,
    EtaOutOfServiceHours,
    EtaLoggedOut,
    EtaError,
    EtaNoDrivers,
    EtaNoSelectedCar,
    OutOfServiceRegion,
    OutOfPickupArea,
    OutOfDropOffArea
}

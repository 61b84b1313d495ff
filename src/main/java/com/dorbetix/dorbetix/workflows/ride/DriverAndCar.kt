/*
 * Pairs a driver with that driver's car in one data value with read-only properties.
 */
package com.dorbetix.dorbetix.workflows.ride

import com.dorbetix.model.services.dorbetix.endpoints.Driver
import com.dorbetix.model.services.dorbetix.endpoints.DriverCar

data class DriverAndCar(
    val driver: Driver,
    val car: DriverCar
)

/*
 * Unwraps a nearby-drivers response to its result list, giving an empty list when results is null,
 * so downstream code never sees null.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.NearbyDrivers
import com.dorbetix.model.services.dorbetix.endpoints.RideCar

import io.reactivex.functions.Function

class DriversListMapper(
    private val outer: GetDriversFunction
) : Function<NearbyDrivers, List<RideCar>> {
    override fun apply(it: NearbyDrivers): List<RideCar> {
        return it.results ?: listOf()
    }
}

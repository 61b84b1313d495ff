/*
 * Fetches nearby drivers for a query map, unwraps the response to a plain list, and falls back to
 * an empty list on any error.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.RideCar

import io.reactivex.Single
import io.reactivex.functions.Function

class GetDriversFunction(val model: SLRideModel) :
    Function<Map<String, String>, Single<List<RideCar>>> {
    override fun apply(query: Map<String, String>): Single<List<RideCar>> =
        model.service.getDrivers(query)
            .map(DriversListMapper(this))
            .onErrorResumeNext(DriversErrorHandler(this))
}

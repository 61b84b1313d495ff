/*
 * Pairs an optional car with route details into one CarRouteDetails value, shaped as a BiFunction
 * for RxJava operators that combine two sources pairwise.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.Optional

import io.reactivex.functions.BiFunction

internal object CarRouteDetailsCombiner
    : BiFunction<Optional<DriveCar>, RouteDetails, SLDriveModel.CarRouteDetails> {
    override fun apply(car: Optional<DriveCar>, route: RouteDetails) =
            SLDriveModel.CarRouteDetails(car, route)
}

/*
 * Turns route details into an optional fare estimate: a route missing either end yields None,
 * otherwise the destination's ride service-region check feeds FareEstimateForRoute.
 */
package com.dorbetix.model.business

import com.dorbetix.model.util.Optional

import io.reactivex.Observable
import io.reactivex.functions.Function

class FareEstimateFlatMapper(val model: SLRideModel) : Function<RouteDetails, Observable<out Optional<Int>>> {
    override fun apply(rd: RouteDetails): Observable<out Optional<Int>> {
        return if (rd.src == null || rd.dst == null) Observable.just(Optional.None) else {
            // The !! is covered by the null check above; only the destination is checked against
            // the service region.
            this@FareEstimateFlatMapper.model.serviceRegionModel.isInServiceRegion(rd.dst!!, ServiceType.Ride)
                .flatMapObservable(FareEstimateForRoute(this, rd))
        }
    }
}

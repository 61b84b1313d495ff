/*
 * Second stage of FareEstimateFlatMapper that takes the service-region result and either requests
 * a fare estimate for the stored route through the outer model or emits None.
 */
package com.dorbetix.model.business

import com.dorbetix.model.util.Optional

import io.reactivex.Observable
import io.reactivex.functions.Function

class FareEstimateForRoute(private val outer: FareEstimateFlatMapper, private val rd: RouteDetails) : Function<Boolean, Observable<out Optional<Int>>> {
    override fun apply(result: Boolean): Observable<out Optional<Int>> {
        return if (result) outer.model.getFareEstimate(this.rd, true).toObservable() else Observable.just(Optional.None)
    }
}

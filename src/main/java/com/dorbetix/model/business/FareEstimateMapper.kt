package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.FareEstimate
import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.optional

import io.reactivex.Observable
import io.reactivex.functions.Function
import kotlin.math.ceil

/**
 * Fetches the fare estimate for the car and route destination, or emits [Optional.None]
 * when either of them is missing.
 */
internal class FareEstimateMapper(private val model: SLDriveModel)
    : Function<SLDriveModel.CarRouteDetails, Observable<out Optional<Int>>> {
    override fun apply(crd: SLDriveModel.CarRouteDetails)
            : Observable<out Optional<Int>> {
        // Either value missing short-circuits to a single None without any pricing request.
        val car = crd.car.valueOrNull
        val dst = crd.routeDetails.dst?.latLng()
        return if (car != null && dst != null) {
            // Pricing comes first so the estimate can use the car's listed amount.
            model.getPricingInfo(car)
                    .flatMapObservable(PricingToFareEstimate(model, car, dst))
        } else {
            Observable.just(Optional.None)
        }
    }

    /**
     * Maps a ride fare estimate from the server; used as FareEstimateMapper by FareEstimateRequest.
     */
    companion object : Function<FareEstimate, Optional<Int>> {
        override fun apply(estimate: FareEstimate): Optional<Int> {
            estimate.fare_amount_display?.let {
                // Strips "$" and rounds up, so "$12.30" gives 13; non-numeric text throws instead.
                val rounded = ceil(it.replace("$", "").toDouble()).toInt()
                return rounded.optional()
            }

            return Optional.None
        }
    }
}

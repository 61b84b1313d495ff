/*
 * Picks a minimum fare for the car from its pricing, then asks the model for a fare estimate from
 * the car's coordinates to the destination, emitted as an Observable.
 */
package com.dorbetix.model.business

import com.google.android.gms.maps.model.LatLng
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.endpoints.PricingInfo
import com.dorbetix.model.util.Optional

import io.reactivex.Observable
import io.reactivex.functions.Function

internal class PricingToFareEstimate(
        private val model: SLDriveModel,
        private val car: DriveCar,
        private val dst: LatLng) : Function<PricingInfo, Observable<Optional<Int>>> {
    override fun apply(pricing: PricingInfo): Observable<Optional<Int>> {
        // getValue throws NoSuchElementException when the pricing has no vehicle keyed by the car
        // id string.
        val paymentItem = pricing.pricing.vehicles.getValue("${car.id}").paymentItems.firstOrNull()
        // The first payment item's amount wins; with no items, the car's own rate is used.
        val rateMinFare = paymentItem?.amount ?: car.rate
        return model.getFareEstimate(rateMinFare, LatLng(car.latitude, car.longitude), dst)
                .toObservable()
    }
}

/*
 * Fetches price caps for the services that are both shared and supported by the car. Shared
 * service ids are converted to Int and intersected with car.services, and one getPriceCaps request
 * is made for each common id.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.endpoints.PriceCap
import com.dorbetix.model.services.dorbetix.endpoints.SharedService

import io.reactivex.Maybe
import io.reactivex.functions.Function

internal class PriceCapsLookup(val model: SLDriveModel, private val car: DriveCar) : Function<List<SharedService>, Maybe<List<PriceCap>>> {
    override fun apply(it: List<SharedService>): Maybe<List<PriceCap>> {
        return if (it.isEmpty()) {
            Maybe.just(listOf())
        } else {
            val priceCaps = it.map { it.id.toInt() }.intersect(car.services).map {
                model.rentalService.getPriceCaps(it)
            }.let {
                // A single request is returned directly; several requests are zipped and their
                // results combined by PriceCapsMerger.
                if (it.size == 1) {
                    it[0]
                } else {
                    Maybe.zip(it, PriceCapsMerger(this))
                }
            }
            priceCaps
        }
    }
}

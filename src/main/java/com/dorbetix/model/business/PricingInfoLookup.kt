/*
 * Finds the cheapest pricing for a car across the shared services it supports. An empty service
 * list yields an empty Maybe. Otherwise one pricing request is built for each matching service id;
 * each request falls back to the defaults on error and is tagged with its service id. The results
 * are then zipped, and CheapestPricingInfo picks the lowest.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.endpoints.PricingInfo
import com.dorbetix.model.services.dorbetix.endpoints.SharedService

import io.reactivex.Maybe
import io.reactivex.functions.Function

internal class PricingInfoLookup(val model: SLDriveModel, val car: DriveCar) : Function<List<SharedService>, Maybe<PricingInfo>> {
    override fun apply(listSharedService: List<SharedService>): Maybe<PricingInfo> {
        return if (listSharedService.isEmpty()) {
            Maybe.empty()
        } else {
            // Ids stay strings for the request but are compared to car.services as Ints, so a
            // non-numeric id throws NumberFormatException.
            val serviceIdsSharedByCar = listSharedService.map { sharedService -> sharedService.id }.filter {
                car.services.contains(it.toInt())
            }

            val paymentItemsList = mutableListOf<Maybe<PricingInfo>>()
            serviceIdsSharedByCar.forEach {
                val serviceIdSharedByCar = it
                val pricingInfoMaybe = model.rentalService.getPricingInfo(
                        customer_id = model.customerProfile.customerProfile.customerId,
                        service_id = it,
                        vehicle_id = car.id.toString()
                ).onErrorResumeNext(PricingInfoErrorHandler(serviceIdSharedByCar, this, paymentItemsList))
                        .map(PricingInfoServiceIdSetter(serviceIdSharedByCar))
                        .toMaybe()
                paymentItemsList.add(pricingInfoMaybe)
            }

            Maybe.zip(paymentItemsList, CheapestPricingInfo(this))
        }
    }
}

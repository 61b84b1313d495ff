/*
 * Builds one pricing request per shared service covering every car type, tags each response with
 * its service id, then zips all responses into payment items per car type. The returned Single
 * emits that map only after every request succeeds, and fails if any request fails.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.CarType
import com.dorbetix.model.services.dorbetix.endpoints.PaymentItems
import com.dorbetix.model.services.dorbetix.endpoints.PricingInfo
import com.dorbetix.model.services.dorbetix.endpoints.SharedService

import io.reactivex.Single
import io.reactivex.functions.BiFunction

internal class PricingByTypesCombiner(private val model: SLDriveModel)
    : BiFunction<List<SharedService>, List<CarType>, Single<Map<String, List<PaymentItems>>>> {
    override fun apply(carServices: List<SharedService>,
                       carTypes: List<CarType>): Single<Map<String, List<PaymentItems>>> {
        // Ids are joined with commas for the request, e.g. ids 3 and 7 become "3,7".
        val carTypeIds = carTypes.map { it.id }
        val singles: MutableList<Single<PricingInfo>> = mutableListOf()
        // Read once, so every request built in this call uses the same customer id.
        val customerId = model.customerProfile.customerProfile.customerId
        carServices.map { service -> service.id }.forEach {
            // The integer form only tags responses; the request itself receives the id unchanged.
            val sharedServiceId = it.toInt()
            //Request the pricing of all car types for this service
            singles += model.rentalService
                    .getPricingByTypes("customer", customerId, it,
                            carTypeIds.joinToString(","))
                    .map(PricingServiceIdSetter(sharedServiceId))
        }
        //Zip the results into payment items per car type
        return Single.zip(singles, PricingByCarTypeZipper(model))
    }
}

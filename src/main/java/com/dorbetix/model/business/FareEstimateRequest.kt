package com.dorbetix.model.business

import com.dorbetix.model.util.Optional
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Requests fare estimate for a given route, with a given service, then broadcasts the result, if
 * requested.
 *
 * @property model the model that owns this request
 * @property routeDetails the route to get the fare estimate for.
 * @constructor broadcast if true, the result is broadcast through the fare estimate observer.
 */
class FareEstimateRequest(
    val model: SLRideModel,
    val routeDetails: RouteDetails,
    val broadcast: Boolean
) :
    Function<String, Single<Optional<Int>>> {

    /**
     * Get fare estimate for the given service.
     *
     * @param serviceId the service.
     * @return a single that will contain the fare estimate.
     */
    override fun apply(serviceId: String): Single<Optional<Int>> {
        // A missing src or dst is sent as the string "null", not as an omitted parameter.
        val params = mapOf(
            "start_lat" to routeDetails.src?.lat.toString(),
            "start_lng" to routeDetails.src?.lng.toString(),
            "end_lat" to routeDetails.dst?.lat.toString(),
            "end_lng" to routeDetails.dst?.lng.toString(),
            "service_id" to serviceId
        )

        // Order matters: the error handler follows the mapper to catch parse failures, and the
        // broadcaster runs last to publish failures as None.
        return model.service.getFareEstimate(params)
            .map(FareEstimateMapper)
            .onErrorReturn(FareEstimateErrorHandler)
            .doOnSuccess(FareEstimateBroadcaster(this))
    }
}

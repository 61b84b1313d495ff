package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.Market
import com.dorbetix.model.util.Optional
import io.reactivex.functions.BiFunction

/**
 * Combines a route and an ETA into a complete set of route details.
 */
object EtaAndRouteCombiner :
    BiFunction<Pair<RouteDetails, Optional<Int>>, Market, SLRideModel.EtaAndRouteDetails> {
    override fun apply(
        pair: Pair<RouteDetails, Optional<Int>>,
        closestMarket: Market
    ): SLRideModel.EtaAndRouteDetails {
        // Destructures the pair from RouteDetailsEtaPairer; the constructor takes eta first, then
        // route, then market.
        val (routeDetails, eta) = pair
        return SLRideModel.EtaAndRouteDetails(eta, routeDetails, closestMarket)
    }
}

/*
 * Pairs route details with an optional ETA so a later combine step can receive both as one value.
 */
package com.dorbetix.model.business

import com.dorbetix.model.util.Optional
import io.reactivex.functions.BiFunction

object RouteDetailsEtaPairer :
    BiFunction<RouteDetails, Optional<Int>, Pair<RouteDetails, Optional<Int>>> {
    override fun apply(routeDetails: RouteDetails, eta: Optional<Int>): Pair<RouteDetails, Optional<Int>> {
        return Pair(routeDetails, eta)
    }
}

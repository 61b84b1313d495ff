/*
 * Pairs an optional integer ETA with route details into one EtaAndRouteDetails, as a BiFunction
 * for two-source RxJava combining.
 */
package com.dorbetix.model.business

import com.dorbetix.model.util.Optional

import io.reactivex.functions.BiFunction

internal object EtaAndRouteDetailsCombiner
    : BiFunction<Optional<Int>, RouteDetails, SLDriveModel.EtaAndRouteDetails> {
    override fun apply(eta: Optional<Int>, rd: RouteDetails) =
            SLDriveModel.EtaAndRouteDetails(eta, rd)
}

/*
 * Adds the route's time to a base ETA, tags the result EtaAndRoute and keeps the base.
 */
package com.dorbetix.model.business

import io.reactivex.functions.Function

internal class EtaRouteTimeFunction(private val eta: Int) : Function<MapRouteData, EtaInfo> {
    override fun apply(it: MapRouteData): EtaInfo {
        val routeEta = it.time
        // Time is divided by 60 and rounded up, e.g. time 61 and eta 5 give 2 + 5 = 7.
        val finalEta = Math.ceil(routeEta / 60.toDouble()).toInt() + eta
        return EtaInfo(finalEta, EtaType.EtaAndRoute, base = eta)
    }
}

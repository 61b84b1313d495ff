/*
 * Yields floor(time / 60) + 1 wrapped in an Optional; for example, 90 gives 150 / 60.0 = 2.5,
 * which truncates to 2.
 */
package com.dorbetix.model.business

import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.optional

import io.reactivex.functions.Function

internal object EtaMinutesMapper: Function<MapRouteData, Optional<Int>> {
    override fun apply(it: MapRouteData): Optional<Int> =
            optional(((it.time + 60) / 60.0).toInt())
}

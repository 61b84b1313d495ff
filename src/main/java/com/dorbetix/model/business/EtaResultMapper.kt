/*
 * Maps an ETA response to an optional integer, optionally broadcasting it.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.Eta
import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.optional

import io.reactivex.functions.Function

class EtaResultMapper(
    private val outer: GetEtaFunction
) : Function<Eta, Optional<Int>> {
    override fun apply(it: Eta): Optional<Int> {
        // Adds 120 and then divides by 60 with integer division, so 300 gives 7; a null eta yields
        // an empty optional.
        val eta = it.eta?.toInt()?.plus(60 * 2)?.div(60)

        if (outer.broadcast) {
            outer.model.eta.onNext(eta.optional())
        }

        return eta.optional()
    }
}

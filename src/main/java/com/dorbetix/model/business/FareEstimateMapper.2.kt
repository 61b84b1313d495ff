package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.FareEstimate
import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.optional
import io.reactivex.functions.Function
import kotlin.math.ceil

object FareEstimateMapper : Function<FareEstimate, Optional<Int>> {
    override fun apply(estimate: FareEstimate): Optional<Int> {
        estimate.fare_amount_display?.let {
            // Strips "$" and rounds up, so "$12.30" gives 13; non-numeric text throws instead.
            val rounded = ceil(it.replace("$", "").toDouble()).toInt()
            return rounded.optional()
        }

        return Optional.None
    }
}

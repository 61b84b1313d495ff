/*
 * Serves as the fallback for a failed route request: it logs the error, tagged with the lookup
 * model's class name, and emits None instead of failing.
 */
package com.dorbetix.model.business

import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.log

import io.reactivex.functions.Function

internal class EtaRouteErrorHandler(private val lookup: EtaRouteLookup): Function<Throwable, Optional.None> {
    override fun apply(it: Throwable): Optional.None {
        log(it, lookup.model::class.simpleName ?: "Anonymous", "getEta path")
        return Optional.None
    }

}

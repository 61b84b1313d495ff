/*
 * Maps any ETA error to an empty optional, so a failure reads as an unknown ETA.
 */
package com.dorbetix.model.business

import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.optional

import io.reactivex.functions.Function

object EtaErrorHandler : Function<Throwable, Optional<Int>> {
    override fun apply(it: Throwable): Optional<Int> = null.optional()
}

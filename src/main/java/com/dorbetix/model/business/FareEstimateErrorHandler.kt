package com.dorbetix.model.business

import com.dorbetix.model.util.Optional

import io.reactivex.functions.Function

internal object FareEstimateErrorHandler: Function<Throwable, Optional<Int>> {
    override fun apply(it: Throwable): Optional<Int> {
        // Any failure means no estimate; the throwable is dropped unlogged.
        return Optional.None
    }
}

/*
 * On any error, yields an ETA of zero tagged EtaError so the stream still emits.
 */
package com.dorbetix.model.business

import io.reactivex.functions.Function

internal object EtaErrorFallback : Function<Throwable, EtaInfo> {
    override fun apply(it: Throwable) = EtaInfo(0, EtaType.EtaError)
}

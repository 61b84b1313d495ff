/*
 * On any error, keeps the ETA already known and tags it EtaOnly, without route time.
 */
package com.dorbetix.model.business

import io.reactivex.functions.Function

internal class EtaOnlyFallback(private val eta: Int) : Function<Throwable, EtaInfo> {
    override fun apply(it: Throwable) = EtaInfo(eta, EtaType.EtaOnly)
}

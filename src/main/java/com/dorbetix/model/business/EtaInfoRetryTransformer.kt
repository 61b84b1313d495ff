/*
 * Shaped as a retryWhen handler: each upstream error is flat-mapped through EtaRetryDelay, whose
 * emissions set when a retry happens.
 */
package com.dorbetix.model.business

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object EtaInfoRetryTransformer : Function<Observable<Throwable>, ObservableSource<*>> {
    override fun apply(err: Observable<Throwable>) : Observable<Long> {
        return err.flatMap(EtaRetryDelay)
    }
}

package com.dorbetix.model.business

import io.reactivex.Observable
import io.reactivex.functions.Function

import java.util.concurrent.TimeUnit

/**
 * Every ETA error waits five seconds before the stream is resubscribed.
 */
internal object EtaRetryDelay : Function<Throwable, Observable<Long>> {
    override fun apply(t: Throwable): Observable<Long> = Observable.timer(5, TimeUnit.SECONDS)
}

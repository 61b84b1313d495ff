package com.dorbetix.model.business

import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

/**
 * Retry delay function for RX polling loops on error.
 */
object RetryDelayFunction : Function<Throwable, Observable<Long>> {

    /**
     * Every error waits a fixed one second before the next retry.
     */
    override fun apply(t: Throwable) = Observable.timer(1, TimeUnit.SECONDS)
}

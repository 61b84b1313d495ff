/*
 * Ignores the attempt number and emits once after a fixed one-second wait before each retry.
 */
package com.dorbetix.model.business

import io.reactivex.Observable
import io.reactivex.functions.Function

import java.util.concurrent.TimeUnit

internal object RetryDelay : Function<Int, Observable<Long>> {
    override fun apply(attempt: Int): Observable<Long> =
            Observable.timer(1, TimeUnit.SECONDS)
}

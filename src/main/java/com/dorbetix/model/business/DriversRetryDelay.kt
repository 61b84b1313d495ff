/*
 * Delays each signal of the given stream by three seconds; its shape matches the handler that
 * repeatWhen takes.
 */
package com.dorbetix.model.business

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

import java.util.concurrent.TimeUnit

object DriversRetryDelay : Function<Observable<Any>, ObservableSource<*>> {
    override fun apply(completed: Observable<Any>): Observable<Any> =
        completed.delay(3, TimeUnit.SECONDS)
}

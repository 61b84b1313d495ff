/*
 * Shaped as a repeatWhen handler that delays each completion notification by three seconds,
 * spacing out resubscriptions.
 */
package com.dorbetix.model.business

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

import java.util.concurrent.TimeUnit

internal object TripCompletedDelay : Function<Observable<Any>, ObservableSource<*>> {
    override fun apply(completed: Observable<Any>) = completed.delay(3, TimeUnit.SECONDS)
}

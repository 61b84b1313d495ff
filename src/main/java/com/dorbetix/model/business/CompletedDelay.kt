/*
 * Shifts each item of the completion stream three seconds later; as a repeatWhen handler this
 * spaces each resubscription three seconds apart.
 */
package com.dorbetix.model.business

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

import java.util.concurrent.TimeUnit

internal object CompletedDelay : Function<Observable<Any>, ObservableSource<*>> {
    override fun apply(completed: Observable<Any>) = completed.delay(3, TimeUnit.SECONDS)
}

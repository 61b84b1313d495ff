/*
 * Swaps whatever error it receives for the exception captured at construction and discards the
 * incoming one.
 */
package com.dorbetix.model.business

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

class CreateTripFailure(
    private val exception: Throwable
) : Function<Throwable, CompletableSource> {

    override fun apply(it: Throwable): Completable =
        Completable.error(exception)

}

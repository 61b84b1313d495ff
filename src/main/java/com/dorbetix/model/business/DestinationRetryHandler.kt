/*
 * Has the shape of a retryWhen handler: it passes the stream of errors to retryHandler with both
 * arguments set to 3.
 */
package com.dorbetix.model.business

import com.dorbetix.model.util.retryHandler

import io.reactivex.Flowable
import io.reactivex.functions.Function

import org.reactivestreams.Publisher

internal object DestinationRetryHandler: Function<Flowable<Throwable>, Publisher<Any>> {
    override fun apply(completed: Flowable<Throwable>): Publisher<Any> {
        return completed.retryHandler(3, 3)
    }
}

/*
 * Handler shaped for retryWhen: each error is paired with a count, and each pairing fires after a
 * delay.
 */
package com.dorbetix.model.business

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

//Retries up to three times, one second apart
internal object ErrorRetryTransformer
    : Function<Observable<Throwable>, ObservableSource<*>> {
    // zipWith stops once the 1 to 3 range is used up, so a fourth error gets no further
    // resubscribe signal.
    override fun apply(errors: Observable<Throwable>) =
            errors.zipWith(Observable.range(1, 3), RetryCounter)
                    .flatMap(RetryDelay)
}

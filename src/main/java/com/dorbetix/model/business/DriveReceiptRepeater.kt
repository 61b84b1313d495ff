/*
 * Delegates the repeat-control stream to repeatHandler with the fixed arguments 20 and 5, for use
 * as a repeatWhen handler.
 */
package com.dorbetix.model.business

import com.dorbetix.model.util.repeatHandler
import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher

internal object DriveReceiptRepeater : Function<Flowable<Any>, Publisher<*>> {

    override fun apply(repeat: Flowable<Any>): Publisher<Any> {
        return repeatHandler(repeat, 20, 5)
    }
}

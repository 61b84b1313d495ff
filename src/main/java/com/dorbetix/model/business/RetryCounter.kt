/*
 * Zip function that drops the error and keeps the attempt number, giving 1, 2, 3 in turn.
 */
package com.dorbetix.model.business

import io.reactivex.functions.BiFunction

internal object RetryCounter : BiFunction<Throwable, Int, Int> {
    override fun apply(e: Throwable, i: Int) = i
}

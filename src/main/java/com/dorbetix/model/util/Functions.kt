/*
 * Builds notification handlers for Rx repeat and retry operators, plus two small helpers. Each
 * handler zips the incoming signal stream with a counter from 0 to numRetries, so at most
 * numRetries + 1 signals are handled. Every accepted signal waits delaySeconds on a timer before
 * the resubscription. After the last attempt the handler throws to end the chain. The extension
 * overloads at the end pass their receiver as the signal stream.
 */
package com.dorbetix.model.util

import android.text.format.DateFormat

import io.reactivex.Flowable
import io.reactivex.functions.BiFunction

import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.reactivestreams.Publisher

fun repeatHandler(completeSignal: Flowable<Any>,
                  numRetries: Int,
                  delaySeconds: Int,
                  throwOnTimeout: Boolean = true): Publisher<Any> {

    // With numRetries = 2, counts 0 and 1 wait and repeat. Count 2 throws TimeoutException, or
    // with throwOnTimeout false it waits once more, and the exhausted range then completes the
    // zip.
    return completeSignal.zipWith(Flowable.range(0, numRetries + 1), BiFunction { _: Any, retryCount: Int -> retryCount })
        .map { retryCount ->
            when {
                retryCount >= numRetries && throwOnTimeout -> throw TimeoutException()
                else -> Unit
            }
        }
        .flatMap { Flowable.timer(delaySeconds.toLong(), TimeUnit.SECONDS) }
}

fun retryHandler(
    completeSignal: Flowable<Throwable>,
    numRetries: Int,
    delaySeconds: Int,
    errorAction: ((Throwable, Int) -> Unit)? = null
): Publisher<Any> {

    // The counter reaching numRetries rethrows the original error, so with numRetries = 0 the
    // first error fails at once. Earlier errors go to errorAction with their count, then a delayed
    // retry.
    return completeSignal.zipWith(Flowable.range(0, numRetries + 1), BiFunction { throwable: Throwable, retryCount: Int ->
            when {
                retryCount == numRetries -> throw throwable // TODO remap Throwable -> RuntimeException
                else -> {
                    errorAction?.invoke(throwable, retryCount)
                    retryCount
                }
            }
        }
    ).flatMap { Flowable.timer(delaySeconds.toLong(), TimeUnit.SECONDS) }

}



fun getCurrentTime(): String {
    val calendar = Calendar.getInstance()
    calendar.timeZone = TimeZone.getTimeZone("UTC")
    // The calendar is set to UTC so the formatted fields show UTC time rather than local time.
    return DateFormat.format("yyyy-MM-dd'T'HH:mm:ssZ", calendar).toString()
}

/**
 * The result is null when either argument is null, or when block itself returns null.
 */
inline fun <T1: Any, T2: Any, R: Any> letBoth(p1: T1?, p2: T2?, block: (T1, T2) -> R?): R? {
    return if (p1 != null && p2 != null) block(p1, p2) else null
}

/**
 * [retryHandler] on the stream of errors that retryWhen hands in.
 */
@JvmName("retryHandlerOf")
fun Flowable<Throwable>.retryHandler(
    times: Int,
    retryInterval: Int,
    errorAction: ((Throwable, Int) -> Unit)? = null
): Publisher<Any> = retryHandler(this, times, retryInterval, errorAction)

/**
 * [repeatHandler] on the stream of completions that repeatWhen hands in.
 */
@JvmName("repeatHandlerOf")
fun Flowable<Any>.repeatHandler(
    numRetries: Int,
    delaySeconds: Int,
    throwOnTimeout: Boolean = true
): Publisher<Any> = repeatHandler(this, numRetries, delaySeconds, throwOnTimeout)

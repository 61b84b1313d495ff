/*
 * Counts up from a base time, pushing elapsed seconds into the inherited tickTime once per second
 * on the computation scheduler, without ever completing.
 */
package com.dorbetix.dorbetix.ui.custom

import android.util.Log
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class CountUpFrom @JvmOverloads constructor(
    baseMillis: Long
): TimeTicker() {

    private var baseSecs = (System.currentTimeMillis() - baseMillis) / 1000
    init {
        timer = (
            Observable.interval(0, 1, TimeUnit.SECONDS, Schedulers.computation())
                .subscribe {
                    // Elapsed seconds at construction plus the tick index, e.g. a base 5 s ago
                    // emits 5, 6, 7.
                    val timeLeft = baseSecs+it
                    val simpleName = this::class.simpleName
                    Log.v(simpleName?: "Anonymous", "countup: $timeLeft")
                    tickTime.onNext(timeLeft)
                }
        )

    }
}

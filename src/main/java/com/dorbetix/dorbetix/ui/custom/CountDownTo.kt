/*
 * Counts down to a target time, pushing the seconds left into the inherited tickTime once per
 * second on the computation scheduler, then completing it and disposing the timer when the count
 * drops below zero.
 */
package com.dorbetix.dorbetix.ui.custom

import android.util.Log
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class CountDownTo @JvmOverloads constructor(
    targetMillis: Long
): TimeTicker() {

    private val timerCreationMillis = System.currentTimeMillis()
    /**
     * E.g. a target 90,500 ms after creation gives 90, so ticks emit 90 down to 0 and the tick
     * with index 91 completes.
     */
    private var durationSecs = (targetMillis - timerCreationMillis) / 1000
    init {
        timer = (
            Observable.interval(0, 1, TimeUnit.SECONDS, Schedulers.computation())
                .subscribe {
                    val timeLeft = durationSecs-it
                    val simpleName = this::class.simpleName
                    Log.v(simpleName?: "Anonymous", "countdown: $timeLeft")
                    if(timeLeft < 0){
                        tickTime.onComplete()
                        disposeTimer()
                    }
                    else
                        tickTime.onNext(timeLeft)


                }
        )

    }

    fun update(targetMillis: Long){
        durationSecs = (targetMillis - timerCreationMillis) / 1000
    }
}

/*
 * Holds a PublishSubject of Long ticks and one optional Disposable timer; disposeTimer cancels the
 * timer and clears it.
 */
package com.dorbetix.dorbetix.ui.custom

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

abstract class TimeTicker {
    val tickTime = PublishSubject.create<Long>()
    var timer: Disposable? = null

    fun disposeTimer() {
        timer?.dispose()
        timer = null
    }
}

/*
 * Lets `disposables += arrayOf(a, b)` add every element of the array, one at a time.
 */
package com.dorbetix.dorbetix.base

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

operator fun CompositeDisposable.plusAssign(ds: Array<Disposable>) {
    ds.forEach(this::add)
}

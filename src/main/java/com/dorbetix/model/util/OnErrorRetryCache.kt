package com.dorbetix.model.util

import io.reactivex.Single

/**
 * Shares one run of [source] among all subscribers of [result]. A run that fails is dropped, so
 * the next subscriber starts the operation again instead of receiving the cached error.
 */
class OnErrorRetryCache<T>(private val source: Single<T>) {

    private var cache: Single<T>? = null

    val result: Single<T> = Single.defer {
        synchronized(this) {
            cache ?: source
                    .doOnError { synchronized(this) { cache = null } }
                    .cache()
                    .also { cache = it }
        }
    }
}

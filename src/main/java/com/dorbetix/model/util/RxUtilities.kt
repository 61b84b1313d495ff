@file:JvmName("RxUtilitiesKt")

package com.dorbetix.model.util

import io.reactivex.Single

/**
 * Caches the Single, but retries the operation if an error occurs, as opposed to
 * forwarding the error to everyone who attempts to subscribe after the fact.
 */
fun <T> Single<T>.cacheButRetryOnError(): Single<T> {
    // Each call builds a new cache. Callers must keep and share the returned Single to share its
    // result.
    return OnErrorRetryCache(this).result
}

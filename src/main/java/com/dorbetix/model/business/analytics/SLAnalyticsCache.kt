/*
 * Keeps analytics values in an in-memory map guarded by the instance lock, so concurrent update
 * and get calls do not interleave. A missing key yields the caller's fallback.
 */
package com.dorbetix.model.business.analytics

class SLAnalyticsCache : AnalyticsCache {
    private val cache = mutableMapOf<String, Any>()

    @Synchronized override fun update(key: String, value: Any) {
        cache[key] = value
    }

    @Synchronized private fun getSync(key: String) : Any? {
        return cache[key]
    }

    @Suppress("UNCHECKED_CAST") override fun <ReturnType> get(key: String, ifNull: ReturnType): ReturnType {
        val value = getSync(key)
        // The cast is unchecked, so a type mismatch surfaces as ClassCastException where the
        // caller uses the result; for example, a String stored under a key read by CachedInt fails
        // this way.
        return if (value == null) ifNull else value as ReturnType
    }
}

/*
 * Defers a Double cache lookup until resolve, falling back to defaultValue (0.0) when absent.
 */
package com.dorbetix.model.business.analytics

class CachedDouble(key: String, private val defaultValue: Double = 0.0) : CachedValue(key) {
    override fun resolve(cache: AnalyticsCache): Double {
        return cache.get(key, defaultValue)
    }
}

/*
 * Defers an Int cache lookup until resolve, falling back to defaultValue (0) when absent.
 */
package com.dorbetix.model.business.analytics

class CachedInt(key: String, private val defaultValue: Int = 0) : CachedValue(key) {
    override fun resolve(cache: AnalyticsCache): Int {
        return cache.get(key, defaultValue)
    }
}

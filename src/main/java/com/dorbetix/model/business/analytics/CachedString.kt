/*
 * Defers a String cache lookup until resolve, returning defaultValue when the key is absent.
 */
package com.dorbetix.model.business.analytics

class CachedString(key: String, private val defaultValue: String = "") : CachedValue(key) {
    override fun resolve(cache: AnalyticsCache): String {
        return cache.get(key, defaultValue)
    }
}

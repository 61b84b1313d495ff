/*
 * Typed key-value store whose reads return a given fallback when a key is absent.
 */
package com.dorbetix.model.business.analytics

interface AnalyticsCache {
    operator fun <ReturnType> get(key: String, ifNull: ReturnType): ReturnType
    fun update(key: String, value: Any)
}

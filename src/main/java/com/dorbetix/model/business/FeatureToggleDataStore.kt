/*
 * Contract for asking whether a named feature is enabled.
 */
package com.dorbetix.model.business

interface FeatureToggleDataStore {
    fun isEnabled(feature: String): Boolean
}

/*
 * Enumerates four app-start kinds: never, cold, warm and processed.
 */
package com.dorbetix.model.business.analytics

enum class AppStart {
    NEVER,
    COLD,
    WARM,
    PROCESSED
}

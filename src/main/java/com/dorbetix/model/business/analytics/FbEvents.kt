/*
 * Pairs each Facebook event kind with its event-name string.
 */
package com.dorbetix.model.business.analytics

enum class FbEvents(val event: String) {
    REGISTRATION_COMPLETE("00-w-success")
}

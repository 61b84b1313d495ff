/*
 * Fingerprint authentication outcomes: success, or one of three failure kinds.
 */
package com.dorbetix.model.business

enum class FingerprintAuthStatus {
    SUCCESS,
    FAIL_PERMANENT_KEY_INVALIDATION,
    FAIL_CLEAN_SENSOR,
    FAIL_OTHER
}

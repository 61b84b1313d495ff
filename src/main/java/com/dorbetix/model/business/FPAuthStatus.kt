/*
 * Sealed root of fingerprint authentication results, extended by FPSuccess and FPFailure.
 */
package com.dorbetix.model.business

sealed class FPAuthStatus

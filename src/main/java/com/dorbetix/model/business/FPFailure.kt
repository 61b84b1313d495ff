/*
 * Failed fingerprint authentication result, carrying an error string.
 */
package com.dorbetix.model.business

class FPFailure(val error: String) : FPAuthStatus()

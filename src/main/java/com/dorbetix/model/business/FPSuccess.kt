/*
 * Successful fingerprint authentication result, carrying a data string.
 */
package com.dorbetix.model.business

class FPSuccess(val data: String) : FPAuthStatus()

/*
 * Receives FingerprintListener outcomes: either a success signal or an error text.
 */
package com.dorbetix.model.services.system

interface FingerprintListenerCallback {
    fun onError(errorText: String)
    fun onAuthenticated()
}

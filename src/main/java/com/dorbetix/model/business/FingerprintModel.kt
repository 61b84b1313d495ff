/*
 * Contract for fingerprint work: encrypting a value under a key, starting or cancelling listening,
 * and streaming FPAuthStatus results.
 */
package com.dorbetix.model.business

import io.reactivex.Observable

interface FingerprintModel {
    fun encryptData(value: String, key: String)
    fun startListeningForFingerprint(key: String)
    fun cancelListening()
    fun getFingerprintAuthStatus() : Observable<FPAuthStatus>
}

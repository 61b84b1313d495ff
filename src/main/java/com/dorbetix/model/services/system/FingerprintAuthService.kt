/*
 * Exposes fingerprint results as an FPAuthStatus stream. Listening starts with data and ends with
 * stopListening.
 */
package com.dorbetix.model.services.system

import com.dorbetix.model.business.FPAuthStatus
import io.reactivex.Observable

interface FingerprintAuthService {
    fun getfpAuthStatus(): Observable<FPAuthStatus>
    fun startListeningFingerprint(data: String)
    fun encryptPassword(password: String): String?
    fun stopListening()
}

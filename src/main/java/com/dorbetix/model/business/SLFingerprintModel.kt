/*
 * Links fingerprint authentication to stored credentials. encryptData encrypts a login password or
 * drive PIN and stores it in the customer profile by key. startListeningForFingerprint passes the
 * matching stored value to the fingerprint service and relays its status events into one
 * PublishSubject, stopping the listener on success.
 */
package com.dorbetix.model.business

import android.util.Log

import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.services.system.FingerprintAuthService

import io.reactivex.subjects.PublishSubject

/**
 * Implementation to interact with data store on Fingerprint Authentication preferences
 */
class SLFingerprintModel (
        private val profileService: CustomerProfileService,
        private val fpAuthService: FingerprintAuthService)
    : FingerprintModel {

    /**
     * A PublishSubject replays nothing, so subscribers must attach before listening starts to see
     * every status.
     */
    private val fpStatus: PublishSubject<FPAuthStatus> = PublishSubject.create()

    override fun encryptData(value: String, key: String) {
        val encryptedValue = fpAuthService.encryptPassword(value)
        if (encryptedValue != null) {
            // Keys other than the two constants are ignored without a log, after encryption has
            // already run.
            when (key) {
                FP_LOGIN_KEY ->
                    profileService.storePassword(encryptedValue)
                FP_DRIVE_PIN_KEY ->
                    profileService.storePin(encryptedValue)
                else -> return
            }
        } else {
            Log.e(this::class.simpleName ?: "Anonymous", "encryptData failed")
        }
    }

    override fun startListeningForFingerprint(key: String) {
        when (key) {
            FP_LOGIN_KEY -> fpAuthService.startListeningFingerprint(profileService.retrievePassword())
            FP_DRIVE_PIN_KEY -> fpAuthService.startListeningFingerprint(profileService.retrievePin())
        }
        // Each status is emitted to fpStatus before the success check, so observers see FPSuccess
        // before listening stops.
        fpAuthService.getfpAuthStatus().subscribe { status ->
            fpStatus.onNext(status)
            if(status is FPSuccess) cancelListening()
        }
    }

    override fun cancelListening() {
        fpAuthService.stopListening()
    }

    override fun getFingerprintAuthStatus(): PublishSubject<FPAuthStatus> {
        return fpStatus
    }
}

const val ANDROID_KEY_STORE = "AndroidKeyStore"
const val FP_AUTH_KEY = "fp_auth"
const val FP_LOGIN_KEY = "fp_login"
const val FP_DRIVE_PIN_KEY = "fp_pin"

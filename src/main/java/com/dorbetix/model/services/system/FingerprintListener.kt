/*
 * Adapts FingerprintManagerCompat authentication to a two-method callback. Success calls
 * onAuthenticated, and help, failure and error messages all go to onError. startListening opens a
 * session with a fresh CancellationSignal. stopListening cancels that session and marks the cancel
 * as self-made, so the error it triggers is not reported.
 */
package com.dorbetix.model.services.system

import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal

class FingerprintListener(
    private val fingerprintManager: FingerprintManagerCompat,
    private val callback: FingerprintListenerCallback
) : FingerprintManagerCompat.AuthenticationCallback() {

    private var cancellationSignal: CancellationSignal? = null
    private var selfCancelled = false

    fun startListening(cryptoObject: FingerprintManagerCompat.CryptoObject) {
        cancellationSignal = CancellationSignal()
        selfCancelled = false
        fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, this, null)
    }

    fun stopListening() {
        // Does nothing when no session is open, so repeated calls are harmless.
        cancellationSignal?.let {
            selfCancelled = true
            it.cancel()
            cancellationSignal = null
        }
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
        // Swallows errors caused by this listener's own stopListening. Errors from any other cause
        // reach the callback.
        if (!selfCancelled) {
            callback.onError(errString.toString())
        }
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
        callback.onError(helpString.toString())
    }

    override fun onAuthenticationFailed() {
        callback.onError("Fingerprint not recognized, Try again.")
    }

    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
        callback.onAuthenticated()
    }

}

/*
 * Drives the login screen. It checks the email text, runs the login call, and reports progress,
 * errors and eligibility through Rx subjects that the view subscribes to; success and
 * reset-password taps go to the LoginEvents handler. When fingerprint auth is available and the
 * user has allowed it with a non-empty stored password, onAttach starts listening, and a
 * successful scan passes its data as the password to doLogin. onDetach cancels that listening only
 * while it is still active. Failed attempts are counted so that consecutive failures get different
 * messages.
 */
package com.dorbetix.dorbetix.workflows.login

import android.annotation.SuppressLint
import android.util.Log
import android.util.Patterns

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.AuthModel
import com.dorbetix.model.business.FPSuccess
import com.dorbetix.model.business.FeatureToggleDataStore
import com.dorbetix.model.business.FingerprintModel
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.thirdparty.ForterModel
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.Locale

class LoginPresenter(private val authModel: AuthModel,
                     private val profileService: CustomerProfileService,
                     private val fingerprintModel: FingerprintModel,
                     private val androidModel: AndroidModel,
                     private val forterModel: ForterModel,
                     private val unleash: FeatureToggleDataStore,
                     handler: LoginEvents) : BasePresenter<LoginEvents>(handler) {

    /**
     * Counts consecutive failed logins. A successful login resets it to 0; nothing else does.
     */
    private var loginCounter = 0
    val loginError = PublishSubject.create<Int>()
    val showPassword = PublishSubject.create<Boolean>()
    val emailError = PublishSubject.create<Boolean>()
    val showProgress = PublishSubject.create<Boolean>()
    /**
     * A BehaviorSubject replays its last value, so a view that subscribes after onAttach still
     * receives the eligibility flag.
     */
    val isFingerprintEligible = BehaviorSubject.create<Boolean>()
    private var isListeningToFingerprint = false
    val isTokenInvalid = BehaviorSubject.create<Boolean>()

    override fun onAttach() {
        super.onAttach()
        if (androidModel.isFingerprintAuthAvailable()) {
            isFingerprintEligible.onNext(true)
            // Listening starts only if both checks pass. The stored password is only checked here
            // to be non-empty and is not sent.
            if (profileService.getFingerprintUserPermission() &&
                    profileService.retrievePassword().isNotEmpty()) {
                isListeningToFingerprint = true
                fingerprintModel.startListeningForFingerprint("fp_login")
                val disposable = fingerprintModel.getFingerprintAuthStatus()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { status ->
                            if (status is FPSuccess) {
                                doLogin(profileService.email, status.data, false)
                                // Clearing the flag after a fingerprint success makes onDetach
                                // skip cancelListening.
                                isListeningToFingerprint = false
                            }
                        }
                addDisposable(disposable)
            }
        } else {
            isFingerprintEligible.onNext(false)
        }
    }

    fun populateUsername(action: (String) -> Unit) {
        action(authModel.getCachedUserName())
    }

    fun getUserEmail(): String {
        return if (profileService.hasCustomerProfile()) {
            profileService.customerProfile.email
        } else {
            ""
        }
    }

    @SuppressLint("CheckResult")
    fun doLogin(userName: String, password: String, isFingerprintChecked: Boolean) {
        authModel.login(userName.toLowerCase(Locale.ROOT), password, isFingerprintChecked)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showProgress.onNext(true)
                }
                .doFinally {
                    showProgress.onNext(false)
                }
                .subscribe({ res ->
                    Log.i(LoginPresenter::class.simpleName ?: "Anonymous", "Login result $res")
                    if (res) {
                        loginCounter = 0
                        // With the toggle on, the password is kept for the next fingerprint login.
                        if (isFingerprintChecked) fingerprintModel.encryptData(password, "fp_login")
                        handler.onLoginSuccess()
                    } else {
                        loginCounter += 1
                        setLoginError()
                    }
                }, { err ->
                    err.log(this::class.simpleName ?: "Anonymous")
                    loginCounter += 1
                    setLoginError()
                })
    }

    private fun setLoginError() {
        // For example, three wrong attempts in a row emit the first-attempt string, then the
        // second-attempt string, then 0. A fourth or later failure emits nothing.
        when (loginCounter) {
            1 -> loginError.onNext(R.string.login_error_first_attempt)
            2 -> loginError.onNext(R.string.login_error_second_attempt)
            3 -> loginError.onNext(0)
        }
    }

    fun validateUserNameOnNext(email: CharSequence?) {
        if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        } else {
            emailError.onNext(true)
        }
    }

    fun validateUserName(email: CharSequence?) {
        // The flag is true only when the whole text matches the platform email pattern, not just
        // part of it.
        showPassword.onNext(android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
    }

    /**
     * The handler is notified before the event is reported to forterModel.
     */
    fun onResetPwdClicked() {
        handler.onResetPwdClicked()
        forterModel.onForgotPassword()
    }

    override fun onDetach() {
        // Cancels only when listening was started and no fingerprint login has succeeded since.
        if (isListeningToFingerprint) {
            fingerprintModel.cancelListening()
        }
        super.onDetach()
    }

}

/*
 * Runs the phone PIN verification step of registration. It publishes header text, error, progress
 * and dialog signals through Rx subjects that a view subscribes to, and reports outcomes through
 * the PinVerificationEvents handler. On attach it loads the phone number from the customer profile
 * if none is set yet, then shows the header. When a three-character PIN is accepted, it fetches
 * the profile again, falling back to the cached copy on failure. The profile then decides between
 * saving and exiting or offering fingerprint sign-in before onPinVerified. The other methods
 * resend the code, change the phone number and log analytics clicks.
 */
@file:JvmName("PinVerificationPresenterKt")

package com.dorbetix.dorbetix.workflows.registration

import android.os.Build
import com.newrelic.agent.android.NewRelic
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.AccountCreationStatus
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.RegistrationModel
import com.dorbetix.model.business.UserAccount
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.services.system.CustomerProfile
import com.dorbetix.model.util.log
import com.dorbetix.model.util.retryHandler
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.ui.custom.DialogStatus
import com.dorbetix.dorbetix.workflows.PresenterKey
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class PinVerificationPresenter(
    private val regModel: RegistrationModel,
    private val androidModel: AndroidModel,
    private val customerModel: CustomerModel,
    private val accountPassword: String?,
    private val analyticsModel: AnalyticsModel,
    handler: PinVerificationEvents
) : BasePresenter<PinVerificationEvents>(handler) {

    val headerText: BehaviorSubject<String> = BehaviorSubject.create<String>()
    val showDialog: PublishSubject<Boolean> = PublishSubject.create<Boolean>()
    val setFocus: PublishSubject<Int> = PublishSubject.create<Int>()
    val showError = PublishSubject.create<Boolean>()
    val showProgress = PublishSubject.create<Boolean>()
    val dialogStatus = PublishSubject.create<DialogStatus>()
    /**
     * An empty value means the number has not been loaded yet, so onAttach fetches it. fetchPhone
     * overwrites it, and changePhoneNumber does too, but only after a successful change.
     */
    var phone: String = ""

    override fun onAttach() {
        if(phone.isBlank()){
            fetchPhone()
        } else {
            setTitle()
        }
    }

    private fun fetchPhone() {
        // If the call fails, the error is only logged, so phone stays blank and the header is
        // never emitted.
        addDisposables(customerModel.getCustomerProfile().observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    phone = it.phone
                    setTitle()
                },
                { it.log(this::class.simpleName ?: "Anonymous") }
        ))
    }

    private fun setTitle(){
        // The header text contains the phone number, so it must be emitted again each time phone
        // changes.
        headerText.onNext(androidModel.getString(R.string.registration_phone_verification_body, phone))
    }

    /**
     * The isErrorVisible flag only picks the analytics screen name: the error screen constant when
     * true, the PIN_VERIFY analytics name otherwise.
     */
    fun resendPhoneVerificationCode(isErrorVisible: Boolean){
        when(isErrorVisible){
            true -> analyticsModel.onClick(PIN_VERIFY_ERROR_SCREEN, "resend_code")
            else -> analyticsModel.onClick(PresenterKey.PIN_VERIFY.analyticsName, "resend_code")
        }

        // The result is ignored. A failure is only recorded with NewRelic, and nothing is shown to
        // the user.
        regModel.requestPhoneValidationCode(phone = phone)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                },
                        { NewRelic.recordHandledException(Exception(it)) })
    }

    fun verifyPin(pin: String) {
        // Only a length of exactly three is sent. For example, "12" or "1234" shows the error
        // without any request.
        if (pin.length == 3) {
            showProgress.onNext(true)
            addDisposables(regModel.verifyPhoneValidationPin(validationCode = pin)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Any status other than SUCCESS shows the error and keeps the user on this
                        // step.
                        val accepted = it.status == AccountCreationStatus.SUCCESS
                        showError.onNext(!accepted)
                        if (accepted) {
                            checkIfContinuingOrFinished()
                        }
                        // This hides the progress as soon as the profile request starts, not when
                        // it finishes.
                        showProgress.onNext(false)
                    }, {
                        // A failed request leaves the error flag unchanged and only clears the
                        // progress.
                        it.log(this::class.simpleName ?: "Anonymous")
                        showProgress.onNext(false)
                    })
            )
        } else {
            showError.onNext(true)
        }
    }

    private fun checkIfContinuingOrFinished() {
        addDisposables(customerModel.currentCustomerProfile()
                .retryWhen { retryHandler(it, 3, 1) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    handleCustomerProfileResult(it)
                }, {
                    // The cached profile may be null. A null profile falls through to the
                    // fingerprint path rather than exiting.
                    handleCustomerProfileResult(customerModel.getCachedCustomerProfile())
                    it.log(this::class.simpleName ?: "Anonymous")
                })
        )
    }

    private fun handleCustomerProfileResult(customerProfile: CustomerProfile?){
        // The flow exits directly only when canReserve and phoneVerified are both true. Every
        // other case, including null, goes on to the fingerprint offer.
        if (customerProfile != null && customerProfile.canReserve && customerProfile.phoneVerified) {
            handler.saveAndExit()
        } else {
            getFingerPrintOptionAvailability()
        }
    }

    fun changePhoneNumber(phone: String) {
        analyticsModel.onClick(EDIT_PHONE_NUMBER_SCREEN, "save")
        // The name and email come from the cached profile. Without one, the error dialog is shown
        // and no request is made.
        val customerProfile = customerModel.getCachedCustomerProfile()
        if (customerProfile != null) {
            // A null accountPassword is sent as an empty string. onErrorReturn turns any failure
            // into PHONE_VERIFICATION_FAIL, so the subscriber always receives a status and shows
            // Error for it.
            regModel.createAccountAndSendValidation(UserAccount(
                    first = customerProfile.firstName,
                    last = customerProfile.lastName,
                    email = customerProfile.email,
                    password = accountPassword ?: "",
                    phone = phone))
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { it.status }
                    .onErrorReturn { AccountCreationStatus.PHONE_VERIFICATION_FAIL }
                    .subscribe { result ->
                        val status = when (result) {
                            AccountCreationStatus.SUCCESS -> {
                                // The stored number and header change only on SUCCESS, so a failed
                                // change keeps the old number.
                                this.phone = phone
                                setTitle()
                                DialogStatus.Success
                            }
                            else -> {
                                DialogStatus.Error
                            }
                        }
                        dialogStatus.onNext(status)
                    }
        } else {
            dialogStatus.onNext(DialogStatus.Error)
        }
    }

    private fun getFingerPrintOptionAvailability() {
        // When fingerprint is available, onPinVerified is not called here. It is reached through
        // enableFingerprint after the dialog.
        if(androidModel.isFingerprintAuthAvailable()){
            showDialog.onNext(true)
        } else {
            handler.onPinVerified()
        }
    }

    fun enableFingerprint(enabled: Boolean = false) {
        // Below API 23 this returns early, so onPinVerified is not called on this path.
        if(Build.VERSION.SDK_INT < 23) {
            return
        }
        // The password is encrypted for fingerprint sign-in only when the user opted in and a
        // password exists. onPinVerified runs in either case.
        if(enabled && accountPassword != null) {
            regModel.encryptPasswordForFpAuth(password = accountPassword)
        }
        handler.onPinVerified()
    }

    fun onEditPhone(isErrorVisible: Boolean) {
        when(isErrorVisible) {
            true ->  {
                analyticsModel.onClick(PIN_VERIFY_ERROR_SCREEN, "edit_phone_number")
            }
            else -> {
                analyticsModel.onClick(PresenterKey.PIN_VERIFY.analyticsName, "edit_phone_number")
            }
        }
    }

    fun onContinue(){
        analyticsModel.onClick(PresenterKey.PIN_VERIFY.analyticsName, "lets_do_this")
    }

    fun onCancelClicked(isErrorVisible: Boolean) {
        when(isErrorVisible){
             true -> {
                 analyticsModel.onClick(PIN_VERIFY_ERROR_SCREEN, "back_button")
             }
            else -> {
                analyticsModel.onClick(PresenterKey.PIN_VERIFY.analyticsName, "back_button")
            }
        }
    }

    fun logEditPhoneNumberCancelled() {
        analyticsModel.onClick(EDIT_PHONE_NUMBER_SCREEN, "x_to_close")
    }

}

/**
 * Analytics screen name used when the PIN error is visible.
 */
const val PIN_VERIFY_ERROR_SCREEN = "00-h3-code-error"

/**
 * Analytics screen name for the edit-phone dialog actions.
 */
const val EDIT_PHONE_NUMBER_SCREEN = "00-h4-edit phone-number"

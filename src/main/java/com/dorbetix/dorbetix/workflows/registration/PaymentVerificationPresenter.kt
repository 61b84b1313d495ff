/*
 * Runs a two-step card entry flow, card details then billing address, for registration or for
 * editing payment. currentView holds the step, and updateCurrentView pushes that step's header,
 * button text and visibility to the view through Rx subjects. Each validate method updates the
 * shared user and errorView and re-emits whether Next may be enabled. onNextClick advances a step
 * or, on the last step, saves the address and sends the card token. The result returns through the
 * cardVerificationStatus subscription made in onAttach and is passed on to the PaymentEvents
 * handler.
 */
package com.dorbetix.dorbetix.workflows.registration

import android.os.Bundle
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.AccountCreationStatus
import com.dorbetix.model.business.AccountCreationStatus.BILLING_ADDRESS_FAIL
import com.dorbetix.model.business.AccountCreationStatus.PAYMENT_CARD_FAIL
import com.dorbetix.model.business.AccountCreationStatus.STRIPE_FAIL
import com.dorbetix.model.business.AccountCreationStatus.SUCCESS
import com.dorbetix.model.business.RegistrationModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.services.system.MailingAddress
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.registration.PaymentVerificationLayout.BILLING_ADDRESS
import com.dorbetix.dorbetix.workflows.registration.PaymentVerificationLayout.PAYMENT_DETAILS
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

private const val STATE_PAYMENT_DETAILS = "PAYMENT_DETAILS"
private const val STATE_SELECTED_PAYMENT_VIEW = "SELECTED_PAYMENT_VIEW"

class PaymentVerificationPresenter(handler: PaymentEvents,
                                   val androidModel: AndroidModel,
                                   private val registrationModel: RegistrationModel,
                                   private val profileService: CustomerProfileService,
                                   private val analyticsModel: AnalyticsModel,
                                   private val isEdit: Boolean = false,
                                   private val isBannerVisible: Boolean = false) : BasePresenter<PaymentEvents>(handler) {

    // Flag if screen should refresh on entry
    private var restore = false

    /**
     * Used as an index into PaymentVerificationLayout.values(). onNextClick and handleBack move it
     * by one ordinal, and it is saved and restored by ordinal.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var currentView = PaymentVerificationLayout.PAYMENT_DETAILS
    var toggleView: BehaviorSubject<PaymentVerificationLayout> = BehaviorSubject.create()

    private var user: PaymentDetails = PaymentDetails()
    private var errorView = PaymentErrorView()
    private var address: MailingAddress = MailingAddress("", "", "",
            "", "")

    /**
     * Digit limits used by formatCardNumber: 15 for numbers matching the Diners or Amex prefix
     * rules, 16 otherwise.
     */
    private val cardNumberMaxLength = 16
    private val cardNumberMaxLengthAmex = 15

    /**
     * BehaviorSubjects replay their latest value, so a view that subscribes after
     * updateCurrentView or a validation still sees the current state.
     */
    val showNext: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val showPromo: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val showErrorText: BehaviorSubject<String> = BehaviorSubject.create()
    val showCancel: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val highlightError: BehaviorSubject<PaymentErrorView> = BehaviorSubject.create()
    val updateHeader: BehaviorSubject<String> = BehaviorSubject.create()
    val updateNextBtn: BehaviorSubject<String> = BehaviorSubject.create()
    /**
     * PublishSubjects deliver only to subscribers present when a value is emitted; a value sent
     * before the view subscribes, such as restoreValues, is lost.
     */
    val sendUpdate: PublishSubject<Boolean> = PublishSubject.create()
    val showName: PublishSubject<String> = PublishSubject.create()
    val restoreValues: PublishSubject<PaymentDetails> = PublishSubject.create()
    val showProgress: PublishSubject<Boolean> = PublishSubject.create()

    init {
        if (isEdit) {
            currentView = PaymentVerificationLayout.PAYMENT_DETAILS
        }
    }

    override fun onAttach() {
        updateCurrentView()
        subscriptions()
        // restore is set only when backing out of the first step, so coming back to this screen
        // re-sends the kept card details for the view to refill.
        if (restore) {
            restoreValues.onNext(user)
            restore = false
        }
    }

    override fun handleBack(): Boolean {
        // The banner case must be tested before the plain first-step case, which would otherwise
        // pop the screen instead of calling onPaymentClosed.
        return when {
            isBannerVisible && currentView == PaymentVerificationLayout.PAYMENT_DETAILS -> {
                handler.onPaymentClosed()
                true
            }
            currentView == PaymentVerificationLayout.PAYMENT_DETAILS -> {
                restore = true
                super.handleBack()
            }
            else -> {
                // From BILLING_ADDRESS (ordinal 1) this steps back to PAYMENT_DETAILS (ordinal 0).
                // The else branch is reached only off the first step, so the index never goes
                // below zero.
                currentView = PaymentVerificationLayout.values()[currentView.ordinal - 1]
                updateCurrentView()
                user.setBillingAddress(address)
                true
            }
        }
    }

    /**
     * Stores the step by ordinal and the card details as a Parcelable, which onRestoreState reads
     * back under the same keys.
     */
    override fun onSaveState(outState: Bundle) {
        outState.putInt("SELECTED_PAYMENT_VIEW", currentView.ordinal)
        outState.putParcelable("PAYMENT_DETAILS", user)
    }

    override fun onRestoreState(state: Bundle) {
        user = state.getParcelable("PAYMENT_DETAILS")
        // The ordinal is turned back into a step and the view refreshed before the stored values
        // are re-sent to fill the fields.
        currentView = PaymentVerificationLayout.values()[state.getInt("SELECTED_PAYMENT_VIEW")]
        updateCurrentView()
        restoreValues.onNext(user)
    }

    fun onNextClick() {

        when(currentView) {
            PaymentVerificationLayout.PAYMENT_DETAILS -> analyticsModel.onClick(
                    AccountCreationLayout.PAYMENT_DETAILS.analyticsName,
                    "continue")
            PaymentVerificationLayout.BILLING_ADDRESS -> analyticsModel.onClick(AccountCreationLayout.BILLING_ADDRESS.analyticsName,
                    "continue")
        }

        updateUserData(user)
        // With two steps, Next on PAYMENT_DETAILS (ordinal 0 < 1) moves to BILLING_ADDRESS, and
        // Next on BILLING_ADDRESS submits.
        if (currentView.ordinal < PaymentVerificationLayout.values().size - 1) {
            currentView = PaymentVerificationLayout.values()[currentView.ordinal + 1]
            updateCurrentView()
        } else {
            // When not editing, the address goes to the profile service. Only if it is valid does
            // it also go to the registration model and onto the card details, all before the token
            // is sent.
            if (!isEdit) {
                profileService.updateMailingAddress(address)
                if (address.isValid()) {
                    registrationModel.setMailingAddress(address.toString()).subscribe()
                    user.setBillingAddress(address)
                }
            }
            // Progress stays visible until onCardVerificationStatus hides it, which it does for
            // every status.
            showProgress.onNext(true)
            registrationModel.sendCardToken(user.data)
        }
    }

    fun onBillingAddressGoClick(address1: String, address2: String, city: String, state: String, zip: String) {
        // address2 is left out of the check, so it may be empty. These values are only checked,
        // not stored; onNextClick works from the address given to setAddress.
        val list = listOf(address1, city, state, zip)
        when {
            list.any { it.isEmpty() } -> showErrorText.onNext("BILLING ERROR")
            else -> onNextClick()
        }
    }

    fun checkForEmptyFields(vararg fields: String){
        // With no fields passed, all() is true and Next is enabled.
        showNext.onNext(fields.all { it.isNotEmpty() })
    }

    /**
     * Only refreshes the card error highlight; unlike validateCardNumber, it neither stores the
     * number nor changes Next.
     */
    fun validateCardNumberOnNext(card: String) {
        errorView.cardCheck = registrationModel.validateCardNo(card)
        highlightError.onNext(errorView)
    }

    fun validateCardNumber(card: String) {
        user.cardNo = card
        errorView.cardCheck = registrationModel.validateCardNo(card)
        highlightError.onNext(errorView)
        showNext.onNext(user.isValid() && errorView.isValid())
    }

    fun validateName(name: String) {
        user.name = name
        errorView.nameCheck = !name.isBlank()
        highlightError.onNext(errorView)
        // Prevent from enabling the go button in case if the cvv is already validated
        showNext.onNext(!name.isBlank() && user.isValid() && errorView.isValid())
    }

    fun validateExpiry(expiry: String) {
        when (expiry.length) {
            5 -> {
                // Reads two digits, skips the third character, then reads two more: "07/26" gives
                // month 7 and year 26. A non-numeric part becomes 0. Month and year are stored
                // only when valid, so a bad entry keeps the earlier date in user.
                val month = expiry.substring(0, 2).toIntOrNull() ?: 0
                val year = expiry.substring(3, 5).toIntOrNull() ?: 0
                val isValid = registrationModel.validateExpiry(month, year)
                if (isValid) {
                    user.month = month
                    user.year = year
                }
                errorView.expiryCheck = isValid
                highlightError.onNext(errorView)
                showNext.onNext(user.isValid() && errorView.isValid())
            }
            else -> {
                // Any length other than 5 marks the expiry wrong and disables Next, leaving the
                // stored month and year untouched.
                errorView.expiryCheck = false
                highlightError.onNext(errorView)
                showNext.onNext(false)
            }
        }
    }

    fun validateCVC(cvc: String) {
        // Checked against the card number stored by validateCardNumber; the code itself is stored
        // even when the check fails.
        errorView.cvcCheck = registrationModel.validateCVC(user.cardNo, cvc)
        user.cvc = cvc
        highlightError.onNext(errorView)
        showNext.onNext(user.isValid() && errorView.isValid())
    }

    fun formatCardNumber(cardNumber: String): String {
        // Handle American Express and Diners Club card pattern
        var output = ""
        // Strip white spaces
        val editableString = cardNumber.replace(" ", "")
        // If the card number starts with '1' its a diners club card
        val isDiners = editableString.startsWith("1")
        // These prefixes are Amex-style: 15 digits grouped 4-6-5, so "378282246310005" becomes
        // "3782 822463 10005".
        val amexStart = listOf("34", "37", "300", "301", "302", "303", "304", "305", "309", "36", "38", "39")
        val isAmex = amexStart.any { editableString.startsWith(it) }
        // amex is true only when neither prefix rule matched, and it selects groups of four over
        // 16 digits, so "4242424242424242" becomes "4242 4242 4242 4242".
        val amex = !isDiners && !isAmex
        val input = when {
            (isDiners || isAmex) -> editableString.take(cardNumberMaxLengthAmex)
            else -> editableString.take(cardNumberMaxLength)
        }

        // A space is inserted before the digit at each break index. Diners numbers, which start
        // with "1", break before indices 4 and 9, so 15 digits come out 4-5-6.
        input.forEachIndexed { index, c ->
            val spaceCheck = (isAmex && (index == 4 || index == 10 || index == 15))
                    || (isDiners && (index == 4 || index == 9 || index == 15))
                    || (amex && index > 0 && index % 4 == 0)

            if (spaceCheck) {
                output += ' '
            }
            output += c
        }
        return output
    }
    fun validateExpiryOnNextClick(expiry: String) {
        // Unlike validateExpiry, a wrong length leaves the previous expiryCheck as it was and
        // stores no date; the highlight is re-emitted either way.
        if (expiry.length == 5) {
            val month = expiry.substring(0, 2).toIntOrNull() ?: 0
            val year = expiry.substring(3, 5).toIntOrNull() ?: 0
            errorView.expiryCheck = registrationModel.validateExpiry(month, year)
        }
        highlightError.onNext(errorView)
    }

    fun validateCVCOnGoClick(cvc: String) {
        errorView.cvcCheck = registrationModel.validateCVC(user.cardNo, cvc)
        highlightError.onNext(errorView)
        // Submission depends on user.isValid(), not on the errorView result just computed. On
        // failure the error flags are reset through setDefault and emitted again.
        if (user.isValid()) {
            onNextClick()
        } else {
            errorView.setDefault()
            highlightError.onNext(errorView)
        }
    }

    private fun subscriptions() {
        // Runs on every attach, clearing old error text and adding a new status subscription whose
        // results are handled on the main thread.
        showErrorText.onNext("")
        addDisposables(registrationModel.cardVerificationStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onCardVerificationStatus(it) })
    }

    private fun onCardVerificationStatus(status: AccountCreationStatus) {
        Log.d("EditPayment", "status: $status")
        showProgress.onNext(false)
        // PAYMENT_CARD_FAIL and STRIPE_FAIL send the user back to the card step, and only the card
        // failure also highlights errors. BILLING_ADDRESS_FAIL only shows text on the current
        // step. Any other status does nothing beyond hiding progress.
        when (status) {
            SUCCESS -> handleSuccess()
            PAYMENT_CARD_FAIL -> {
                currentView = PAYMENT_DETAILS
                updateCurrentView()
                highlightError.onNext(PaymentErrorView(false))
                showErrorText.onNext(androidModel.getString(R.string.payment_card_error))
            }
            STRIPE_FAIL -> {
                currentView = PAYMENT_DETAILS
                updateCurrentView()
                showErrorText.onNext(androidModel.getString(R.string.payment_stripe_error))
            }
            BILLING_ADDRESS_FAIL -> showErrorText.onNext(androidModel.getString(R.string.payment_address_error))
            else -> {
            }
        }
    }

    private fun handleSuccess() {
        handler.onPaymentVerified()
    }

    private fun updateCurrentView() {
        when (currentView) {
            PAYMENT_DETAILS -> {
                showPromo.onNext(false)
                showCancel.onNext(false)
                updateHeader.onNext(androidModel.getString(R.string.registration_payment_details_header))
                // Pre-fills the name from the customer profile, with first and last name joined by
                // a space, only while no name has been entered.
                if (user.name.isEmpty()) {
                    val profile = profileService.customerProfile
                    showName.onNext(profile.firstName + " " + profile.lastName)
                }
                showNext.onNext(user.isValid())
                updateNextBtn.onNext(androidModel.getString(R.string.registration_next_button))
            }

            BILLING_ADDRESS -> {
                showNext.onNext(user.isBillingValid())
                showPromo.onNext(false)
                showCancel.onNext(false)
                updateHeader.onNext(androidModel.getString(R.string.registration_billing_header))
                updateNextBtn.onNext(androidModel.getString(R.string.registration_next_button))
            }
        }
        // toggleView is emitted last, after the header, button and visibility subjects are set for
        // the step.
        toggleView.onNext(currentView)
    }


    /**
     * Copies only the fields that belong to the current step: card fields on PAYMENT_DETAILS,
     * address fields on BILLING_ADDRESS.
     */
    private fun updateUserData(user: PaymentDetails) {
        when (currentView) {
            PAYMENT_DETAILS -> {
                this.user.cardNo = user.cardNo
                this.user.name = user.name
                this.user.cvc = user.cvc
                this.user.month = user.month
                this.user.year = user.year
            }
            BILLING_ADDRESS -> {
                this.user.address1 = user.address1
                this.user.address2 = user.address2
                this.user.city = user.city
                this.user.state = user.state
                this.user.zip = user.zip
            }
        }
    }

    /**
     * Logs under the cancel dialog name, then hands the exit to the handler; dismissDialog below
     * only logs.
     */
    fun saveAndExit() {
        analyticsModel.onClick(AccountCreationLayout.CANCEL_DIALOG.analyticsName,
                "save_and_exit")
        handler.saveAndExit()
    }

    fun dismissDialog() {
        analyticsModel.onClick(AccountCreationLayout.CANCEL_DIALOG.analyticsName,
                "go_back")
    }

    /**
     * The promo tap is logged under the payment details name before it is passed on to the
     * handler.
     */
    fun onPromoClicked() {
        analyticsModel.onClick(AccountCreationLayout.PAYMENT_DETAILS.analyticsName,
                "add_promo_code")
        handler.onPromoClicked()
    }

    fun onInfoButtonClicked() {
        analyticsModel.onClick(AccountCreationLayout.CREDIT_CARD_ENTRY.analyticsName,
                "info_sec_code")
    }

    /**
     * This is the address that onNextClick saves and that handleBack copies onto the card details.
     */
    fun setAddress(addressData: MailingAddress) {
        this.address = addressData
    }

    /*
     * This method dispatches the analytics depending what step in the payment verification flow the user is and uses
     * handleBack() to navigate backwards.
     *
     * Credit card has two views, credit card entry and credit card complete (after the next button
     * has been enabled)
     *
     */
    fun onBackPressed(isNextEnabled: Boolean, isPaymentScreen: Boolean) {
        // Analytics are logged before handleBack, so the event names the screen being left; any
        // screen that is not the payment screen is logged as billing address.
        when {
            isPaymentScreen && isNextEnabled -> analyticsModel.onClick(
                    AccountCreationLayout.CARD_ENTRY_COMPLETE.analyticsName,
                    "back_button")

            isPaymentScreen && !isNextEnabled -> analyticsModel.onClick(
                    AccountCreationLayout.CREDIT_CARD_ENTRY.analyticsName,
                    "back_button")
            else -> analyticsModel.onClick(
                    AccountCreationLayout.BILLING_ADDRESS.analyticsName,
                    "back_button")
        }
        handleBack()
    }

    /*
     * Logs the next click on the completed credit card entry page.
     */
    fun logCreditCardEntryComplete() {
        analyticsModel.onClick(
                AccountCreationLayout.CARD_ENTRY_COMPLETE.analyticsName,
                "next")
    }

    /*
     * Logs the next click on the billing address page.
     */
    fun logAddressEntryComplete() {
        analyticsModel.onClick(
                AccountCreationLayout.BILLING_ADDRESS.analyticsName,
                "next")
    }

    /*
     * This method is used to dispatch when a user has acknowledged a failure in the verification
     * process.
     */
    fun onVerificationFailureAcknowledged() {
        analyticsModel.onClick(
                AccountCreationLayout.UNABLE_TO_VERIFY.analyticsName,
                "got_it")
    }
}

/*
 * Drives the multi-screen registration form. It tracks which AccountCreationLayout is shown,
 * checks names, email, password and phone as the user types, and pushes view state through Rx
 * subjects the view subscribes to. onNextClick copies the current screen's fields into newAccount
 * and moves one ordinal forward. At PHONE_VALIDATION it instead asks regModel to create the
 * account and reports the outcome through setError, showPhoneErrorDialog or the handler.
 * currentView and newAccount survive a Bundle round-trip. Every change to currentView must be
 * followed by updateCurrentView, or the view is not redrawn.
 */
package com.dorbetix.dorbetix.workflows.registration

import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.AccountCreationStatus
import com.dorbetix.model.business.RegistrationModel
import com.dorbetix.model.business.UserAccount
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.PresenterKey.ACCOUNT_CREATE
import com.dorbetix.dorbetix.workflows.registration.AccountCreationLayout.CANCEL_DIALOG
import com.dorbetix.dorbetix.workflows.registration.AccountCreationLayout.EMAIL_PASSWORD
import com.dorbetix.dorbetix.workflows.registration.AccountCreationLayout.NAME_ENTRY
import com.dorbetix.dorbetix.workflows.registration.AccountCreationLayout.PHONE_NUMBER_DUPLICATE
import com.dorbetix.dorbetix.workflows.registration.AccountCreationLayout.PHONE_VALIDATION
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.regex.Pattern

/**
 * These hold the same strings as the keys that validateName branches on and that nameMap stores,
 * so callers can pass them as nameType.
 */
const val FIRST_NAME = "first name"
const val LAST_NAME = "last name"

/**
 * These hold the same strings as the companion keys, so either spelling reads and writes the same
 * Bundle entry.
 */
private const val STATE_SELECTED_VIEW = "SELECTED_VIEW"
private const val STATE_NEW_ACCOUNT = "NEW_ACCOUNT"

class AccountCreationPresenter(handler: AccountCreationEvents,
                               val androidModel: AndroidModel,
                               private val analyticsModel: AnalyticsModel,
                               private val customerProfile: CustomerProfileService,
                               private val regModel: RegistrationModel): BasePresenter<AccountCreationEvents>(handler) {

    /**
     * Its ordinal is both the saved state and the step index that next and back use.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var currentView = AccountCreationLayout.STEPS_TO_JOIN
    /**
     * Both entries stay false until validateName sees non-blank text. The Next button on the name
     * screen needs both to be true.
     */
    private val nameMap = mutableMapOf("first name" to false, "last name" to false)
    /**
     * Collects fields screen by screen and is replaced as a whole on restore.
     */
    private var newAccount = NewUserAccount()
    /**
     * The four checks below use find(), so a single match anywhere in the password is enough.
     */
    private val hasNumberRegX = Pattern.compile("\\d")
    /**
     * Inside the brackets the trailing hyphen is literal, so "abc-" counts as having a special
     * character.
     */
    private val hasSpecialCharRegX = Pattern.compile("[!@#$%^&*()_=-]")
    private val hasUpperCaseRegX = Pattern.compile("[A-Z]")
    private val hasLowerCaseRegX = Pattern.compile("[a-z]")
    private val emailRegX =
        Pattern.compile("[a-zA-Z0-9._%+-]{1,256}@([a-zA-Z0-9][a-zA-Z0-9-]{0,64}\\.)+[a-zA-Z0-9][a-zA-Z0-9-]{1,25}")
    /**
     * The same instance is changed in place and emitted again, so subscribers get the same object
     * each time.
     */
    private val checkList =
        PasswordValidationCheckList()

    //sub||view
    //controls the visibility of next button
    val showNext = BehaviorSubject.create<Boolean>()
    //updates header text in the app bar
    val updateHeader = BehaviorSubject.create<String>()
    //controls the visibility of the retype email box
    val showRetype = BehaviorSubject.create<Boolean>()
    //controls the visibility of password group in the email/pw view
    val showPasswordGroup = BehaviorSubject.create<Boolean>()
    //notifies on connection error or a failed account creation
    val showPhoneErrorDialog = BehaviorSubject.create<Boolean>()
    //events to update the password checklist in the email/pw view
    val updatePasswordChecklist = BehaviorSubject.create<PasswordValidationCheckList>()
    //displays the member eligibility in the start view
    val showEligibility = BehaviorSubject.create<Boolean>()
    //controls the state of the first name edit text
    val isValidFirstName = BehaviorSubject.create<Boolean>()
    //controls the state of the last name edit text
    val isValidLastName = BehaviorSubject.create<Boolean>()
    //events to control state of view when given an error
    val setError = BehaviorSubject.create<ErrorView>()
    //controls the visibility of the back button in the navbar
    val hideBack = BehaviorSubject.create<Boolean>()
    //changes the label of the button based on which view is currently active
    val updateNextBtn = BehaviorSubject.create<String>()
    //shows the progress bar
    val toggleProgress = BehaviorSubject.create<Boolean>()
    //repopulates edit texts with information when restoring state
    val restoreValues = PublishSubject.create<NewUserAccount>()
    //controls the focus of edit texts
    val setFocus = PublishSubject.create<ViewOnFocus>()
    //toggles between views
    val toggleView = PublishSubject.create<AccountCreationLayout>()
    //forces edit text to fire text change
    val changeKeyboardFocus = PublishSubject.create<Boolean>()
    //clears the retype email input when entered email is invalid
    val clearRetype = PublishSubject.create<Boolean>()
    val setPhone = PublishSubject.create<String>()

    //events||view
    //tells the view whether the current step may go on after a go click
    val sendUpdate = PublishSubject.create<Boolean>()
    //fills the phone edit text with the phone number of an already created account
    val fillPhone = PublishSubject.create<String>()

    /**
     * fillPhone is a PublishSubject, so only observers subscribed at this moment receive the
     * stored phone.
     */
    override fun onAttach() {
        if (regModel.isAccountCreated()) {
            currentView = AccountCreationLayout.PHONE_VALIDATION
            fillPhone.onNext(regModel.getPhoneForAccount())
        }

        updateCurrentView()
    }

    /**
     * The enum ordinal is saved, not its name, so reordering AccountCreationLayout changes which
     * screen a saved state restores.
     */
    override fun onSaveState(outState: Bundle) {
        outState.putInt(SELECTED_VIEW, currentView.ordinal)
        outState.putParcelable(NEW_ACCOUNT, newAccount)
    }

    override fun onRestoreState(state: Bundle) {
        newAccount = state.getParcelable(NEW_ACCOUNT)
        // getInt returns 0 for a missing key, which maps to STEPS_TO_JOIN.
        state.getInt(SELECTED_VIEW).let { currentView = AccountCreationLayout.values()[it] }
        // The view is switched first and then refilled. restoreValues only reaches observers
        // already subscribed.
        updateCurrentView()
        restoreValues.onNext(newAccount)
    }

    /**
     * The analytics click is logged even when back is blocked.
     */
    override fun handleBack(): Boolean {
        analyticsModel.onClick(currentView.analyticsName, "back_button")

        // hideBack is emitted only in the PHONE_VALIDATION branch of updateCurrentView, with true
        // once regModel reports the account created. A true value locks the user on that step.
        if (this.hideBack.hasValue() && this.hideBack.value == true) {
            return true
        }

        // At the first screen the base class decides. Otherwise the screen steps back one entry,
        // for example EMAIL_PASSWORD (2) goes to NAME_ENTRY (1).
        return when (currentView.ordinal) {
            0 -> super.handleBack()
            else -> {
                currentView = AccountCreationLayout.values()[currentView.ordinal.minus(1)]
                updateCurrentView()

                true
            }
        }
    }

    /**
     * The data is saved before currentView changes, because updateUserData chooses fields by the
     * screen they came from. On PHONE_VALIDATION the screen stays put and the account-creation
     * result decides what happens next.
     */
    fun onNextClick(account: NewUserAccount) {
        updateUserData(account)

        //proceed through views until the phone validation step
        if (currentView != AccountCreationLayout.PHONE_VALIDATION) {
            // For example NAME_ENTRY (1) goes to EMAIL_PASSWORD (2).
            currentView = AccountCreationLayout.values()[currentView.ordinal.plus(1)]
            updateCurrentView()
        }
    }

    /**
     * Pushes screen-specific controls for the first four layouts; the others only get toggleView.
     * toggleView is emitted last, so the switch happens after the controls are set.
     */
    private fun updateCurrentView() {
        when (currentView){
            AccountCreationLayout.STEPS_TO_JOIN -> {
                showNext.onNext(true)
                updateHeader.onNext(androidModel.getString(R.string.registration_four_steps_to_join_header))
                showEligibility.onNext(true)
                updateNextBtn.onNext(androidModel.getString(R.string.registration_lets_go))
            }

            AccountCreationLayout.NAME_ENTRY -> {
                // Reads the stored nameMap, so going back to this screen keeps the earlier
                // validation.
                showNext.onNext(isNextVisibleForNameEntry())
                updateHeader.onNext(androidModel.getString(R.string.registration_member_details_header))
                showEligibility.onNext(false)
                updateNextBtn.onNext(androidModel.getString(R.string.registration_next_button))
            }

            AccountCreationLayout.EMAIL_PASSWORD -> {
                // Reflects the checklist from the last validatePassword call.
                showNext.onNext(isNextVisibleForEmailPassword())
                updateHeader.onNext(androidModel.getString(R.string.registration_email_header))
                setFocus.onNext(ViewOnFocus(true))
                showEligibility.onNext(false)
                updateNextBtn.onNext(androidModel.getString(R.string.registration_next_button))
            }

            AccountCreationLayout.PHONE_VALIDATION -> {
                // Hide the back button if we've already created an account.
                val accountCreated = regModel.isAccountCreated()

                // Checks the stored phone, which checkValidPhoneNumberFormat updates only when it
                // has ten digits.
                showNext.onNext(isNextVisibleForPhoneEntry(newAccount.phone))
                hideBack.onNext(accountCreated)
                updateHeader.onNext(androidModel.getString(R.string.registration_mobile_number_please))
                setFocus.onNext(ViewOnFocus(focusPhone = true))
                showEligibility.onNext(false)
                updateNextBtn.onNext(androidModel.getString(R.string.registration_verify_phone))
            }

            else -> { //noop - only handle setting next button based on current view
            }
        }

        toggleView.onNext(currentView)
    }

    /**
     * Copies only the fields that belong to the current screen. On the phone step it also starts
     * account creation with the incoming account object, not newAccount.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun updateUserData(account: NewUserAccount) {

        when (currentView) {
            NAME_ENTRY -> {
                newAccount.first = account.first
                newAccount.last = account.last
                analyticsModel.onClick(NAME_ENTRY.analyticsName, "next")
            }

            EMAIL_PASSWORD -> {
                newAccount.email = account.email
                newAccount.password = account.password
                analyticsModel.onClick(EMAIL_PASSWORD.analyticsName, "next")
            }

            PHONE_VALIDATION -> {
                newAccount.phone = account.phone
                analyticsModel.onClick(PHONE_VALIDATION.analyticsName, "verify_my_phone")
                createAccount(account)
            }

            else -> {
            }
        }
    }

    /**
     * Blank means empty or only whitespace, so "  " is invalid. An unknown nameType skips both
     * subjects and adds an extra nameMap key that the Next check ignores.
     */
    fun validateName(name: String, nameType: String) {
        when(nameType) {
            "first name" -> isValidFirstName.onNext(name.isNotBlank())
            "last name" -> isValidLastName.onNext(name.isNotBlank())
        }

        nameMap[nameType] = name.isNotBlank()
        showNext.onNext(isNextVisibleForNameEntry())
    }

    /**
     * A missing key counts as false. sendUpdate tells the view whether the go action may proceed.
     */
    fun validateNameOnGoClick() {
        isValidFirstName.onNext(nameMap["first name"] ?: false)
        isValidLastName.onNext(nameMap["last name"] ?: false)
        sendUpdate.onNext(isNextVisibleForNameEntry())
    }

    private fun isNextVisibleForNameEntry(): Boolean {
        return nameMap["first name"] == true && nameMap["last name"] == true
    }

    /**
     * A valid email clears errors with a default ErrorView, and an invalid one clears the retype
     * box. Next is hidden on every edit, and only compareEmails can show it again.
     */
    fun validateEmailOnTextChange(email1: String, email2: String) {
        val isEmailValid = isValidEmail(email1)

        if (isEmailValid) {
            setError.onNext(ErrorView())
        }
        else {
            clearRetype.onNext(true)
        }

        showRetype.onNext(isEmailValid)
        showNext.onNext(false)

        //compare against the re-entered email once there is one
        if (email2.isNotBlank()) {
            compareEmails(email1, email2)
        }
    }

    fun compareEmails(email1: String, email2: String) {
        val isEmailMatching = email1 == email2
        val isSubString = email1.take(email2.length) == email2
        val hasError = !isSubString

        setError.onNext(ErrorView(emailError = hasError,
                                  errorLabel = R.string.registration_email_re_entry_error))

        showPasswordGroup.onNext(isEmailMatching)

        if (isEmailMatching) {
            changeKeyboardFocus.onNext(true)

            // Next comes back only if the password checklist already passes.
            if (isNextVisibleForEmailPassword()) {
                showNext.onNext(true)
                updatePasswordChecklist.onNext(checkList)
            }
        }
    }

    private fun isValidEmail(email: String): Boolean {
        val matcher = emailRegX.matcher(email)
        return matcher.matches()
    }

    /**
     * Compares only whether each string is empty, not its content. "a" and "b" give true, and "a"
     * with "" gives false.
     */
    fun isEmailValidated(email1: String, email2: String): Boolean {
        return email1.isNotEmpty() == email2.isNotEmpty()
    }

    /**
     * An invalid first email sets the error and keeps focus off the retype box. A valid email with
     * an empty retype moves focus to the retype box without an error.
     */
    fun validateEmailOnNextClick(email1: String, email2: String) {
        val isEmailValid = isValidEmail(email1)

        if (email2.isBlank() || !isEmailValid) { //no text in re-enter field or email not valid
            setError.onNext(ErrorView(emailError = !isEmailValid))
            setFocus.onNext(ViewOnFocus(focusReentry = isEmailValid))
        }
        else if (email1 != email2) { //text in re-enter field user wants to correct their email
            setFocus.onNext(ViewOnFocus(focusReentry = true,
                                        focusPwd = false))
        }
        else { //emails match - move focus to password
            setFocus.onNext(ViewOnFocus(focusReentry = false,
                                        focusPwd = true))
        }
    }

    /**
     * All five requirements must be true.
     */
    private fun isNextVisibleForEmailPassword(): Boolean {
        val activeRequirements = listOf(
            checkList.isValidLength,
            checkList.hasUpperCase,
            checkList.hasNumeric,
            checkList.hasSpecialChar,
            checkList.hasLowerCase
        )
        return activeRequirements.all { it }
    }

    /**
     * For example "Abcdef1!" has eight characters, an upper-case and a lower-case letter, a digit
     * and a listed symbol, so every flag turns true.
     */
    fun validatePassword(pass: String) {
        // Length is counted in UTF-16 units, so exactly eight passes.
        checkList.isValidLength = pass.length >= 8
        checkList.hasUpperCase = hasUpperCaseRegX.matcher(pass).find()
        checkList.hasNumeric = hasNumberRegX.matcher(pass).find()
        checkList.hasSpecialChar = hasSpecialCharRegX.matcher(pass).find()
        checkList.hasLowerCase = hasLowerCaseRegX.matcher(pass).find()

        showNext.onNext(isNextVisibleForEmailPassword())
        updatePasswordChecklist.onNext(checkList)
    }

    fun validatePasswordOnGoClick() {
        sendUpdate.onNext(isNextVisibleForEmailPassword())
    }

    /**
     * Non-digits are removed before counting. "(123) 456-7890" gives ten digits and passes, while
     * a leading extra digit makes eleven and fails.
     */
    private fun isNextVisibleForPhoneEntry(phone: String): Boolean {
        return phone.filter {
            Character.isDigit(it)
        }.length == VALID_PHONE_LENGTH
    }

    /**
     * An invalid number leaves the earlier stored phone in place.
     */
    fun checkValidPhoneNumberFormat(phone: String) {
        val isValidPhoneFormat = isNextVisibleForPhoneEntry(phone)

        if (isValidPhoneFormat) {
            newAccount.phone = phone
        }

        showNext.onNext(isValidPhoneFormat)
    }

    fun validatePhoneOnGoClick(phone: String) {
        val isValidPhoneFormat = isNextVisibleForPhoneEntry(phone)
        setError.onNext(ErrorView(phoneError = !isValidPhoneFormat,
                                  errorLabel = R.string.registration_phone_error))
        sendUpdate.onNext(isValidPhoneFormat)
    }

    /**
     * currentView is checked again so creation runs only from the phone step. Results come on the
     * main thread. doFinally hides the progress bar after success, error or disposal.
     */
    private fun createAccount(account: NewUserAccount) {

        if (currentView == AccountCreationLayout.PHONE_VALIDATION) {
            val user = UserAccount(account.first,
                account.last,
                account.email,
                account.password,
                account.phone)

            regModel.createAccountAndSendValidation(user, androidModel.getBranchReferrerId())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { toggleProgress.onNext(true) }
                .doFinally { toggleProgress.onNext(false) }
                .subscribe({ response ->
                    when (response.status) {
                        AccountCreationStatus.SUCCESS -> {
                            // The handler gets the password and phone from the submitted account.
                            handler.onAccountCreated(account.password, account.phone)
                            androidModel.setBranchAccountIdentity(customerProfile.customerId)
                        }
                        AccountCreationStatus.AUTH_FAIL -> {
                            handleAuthError(response.message)
                        }
                        // A PIN request failure uses ErrorView's default label. Any other
                        // non-success status uses the second phone error label.
                        AccountCreationStatus.PHONE_REQUEST_PIN_FAIL -> {
                            setError.onNext(ErrorView(phoneError = true))
                        }
                        else -> {
                            setError.onNext(ErrorView(phoneError = true,
                                                      errorLabel = R.string.registration_phone_error2))
                        }
                    }
                }, { throwable ->
                    showPhoneErrorDialog.onNext(true)
                    throwable.log(account::class.simpleName ?: "Anonymous")
                })
        }
    }

    /**
     * The server message is matched by a case-sensitive substring search for a localized string
     * resource. A match marks the email field and shows the server text; anything else opens the
     * error dialog.
     */
    private fun handleAuthError(message: String) {
        if (message.contains(androidModel.getString(R.string.email_in_use_error_from_server))) {
            setError.onNext(ErrorView(emailError = true,
                                      message = message))
        }
        else {
            showPhoneErrorDialog.onNext(true)
        }
    }

    fun viewEligibility() {
        analyticsModel.onClick(ACCOUNT_CREATE.analyticsName, "view_eligibility_details")
    }

    fun joinNow() {
        analyticsModel.onClick(ACCOUNT_CREATE.analyticsName, "lets_do_this")
    }

    fun navToLogin() {
        handler.navToLogin()
    }

    /**
     * Jumps straight to EMAIL_PASSWORD from whatever screen is current.
     */
    fun moveToEmail() {
        currentView = AccountCreationLayout.EMAIL_PASSWORD
        updateCurrentView()
    }

    fun callSupport() {
        analyticsModel.onClick(PHONE_NUMBER_DUPLICATE.analyticsName, "contact_member_support")
        androidModel.call(androidModel.getString(R.string.member_support_number))
    }

    fun logPrivacyPolicyClicked() {
        analyticsModel.onClick(EMAIL_PASSWORD.analyticsName, "privacy_policy", "link")
    }

    fun logTermsOfUseClicked() {
        analyticsModel.onClick(EMAIL_PASSWORD.analyticsName, "terms_of_use", "link")
    }

    fun logTryDifferentPhone() {
        analyticsModel.onClick(PHONE_NUMBER_DUPLICATE.analyticsName, "try_different_number")
    }

    fun logSignUpResumed() {
        analyticsModel.onClick(CANCEL_DIALOG.analyticsName, "back_to_sign_up")
    }

    /**
     * The click is logged before control passes to the handler.
     */
    fun logSaveAndExit() {
        analyticsModel.onClick(CANCEL_DIALOG.analyticsName, "save_and_exit")
        handler.saveAndExit()
    }

    companion object {
        const val SELECTED_VIEW = "SELECTED_VIEW"
        private const val NEW_ACCOUNT = "NEW_ACCOUNT"
        /**
         * This counts digits left after removing non-digits, not the raw input length.
         */
        private const val VALID_PHONE_LENGTH = 10
    }

}

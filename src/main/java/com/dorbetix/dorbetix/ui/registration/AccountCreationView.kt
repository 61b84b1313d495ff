/*
 * Runs a multi-step account registration screen inside one view, passing keystrokes and keyboard
 * actions to AccountCreationPresenter and redrawing itself from the presenter's observable
 * streams. onCreateView inflates the layout and wires the click, text and editor-action listeners,
 * and onAttach subscribes to the presenter streams, each observed on the main thread. The
 * toggleView stream decides which step container is visible, and the Next button gathers every
 * field into a NewUserAccount for the presenter. Confirmation dialogs are keyed by tag strings:
 * onCreateDialog builds them, and the internal callbacks at the end log through the presenter and
 * dismiss them. The soft input mode is set to resize when the view is created and set back to pan
 * when it is destroyed.
 */
@file:JvmName("AccountCreationViewKt")

package com.dorbetix.dorbetix.ui.registration

import android.app.Dialog
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.closeKeyboard
import com.dorbetix.dorbetix.base.drawValidationCheck
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.isVisible
import com.dorbetix.dorbetix.base.onEditorActionDone
import com.dorbetix.dorbetix.base.onEditorActionGo
import com.dorbetix.dorbetix.base.onEditorActionNext
import com.dorbetix.dorbetix.base.openKeyboard
import com.dorbetix.dorbetix.base.openLink
import com.dorbetix.dorbetix.base.setFocus
import com.dorbetix.dorbetix.base.spanClickableText
import com.dorbetix.dorbetix.base.value
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.base.visibleOrHidden
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.EditTextWatcher
import com.dorbetix.dorbetix.ui.custom.ValidationText
import com.dorbetix.dorbetix.workflows.registration.AccountCreationLayout
import com.dorbetix.dorbetix.workflows.registration.AccountCreationPresenter
import com.dorbetix.dorbetix.workflows.registration.ErrorView
import com.dorbetix.dorbetix.workflows.registration.NewUserAccount
import com.dorbetix.dorbetix.workflows.registration.PasswordValidationCheckList
import com.dorbetix.dorbetix.workflows.registration.ViewOnFocus

import io.reactivex.android.schedulers.AndroidSchedulers.mainThread

/**
 * A DialogHostView bound to AccountCreationPresenter, which its members reach through `presenter`
 * and which supplies showDialog, dismissDialog and addDisposables.
 */
class AccountCreationView: DialogHostView<AccountCreationPresenter>() {

    /**
     * Assigned only in onCreateView, and every listener and subscriber looks up children through
     * it, so none of them can run before the layout is inflated.
     */
    private lateinit var root: View

    /**
     * root must be assigned before the three add* calls, because each of them calls
     * root.findViewById. SOFT_INPUT_ADJUST_RESIZE shrinks the window above the keyboard so the
     * lower fields and the Next button stay reachable.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_registration, container, false)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        addClickListeners()
        addTextWatchers()
        addEditorActionListeners()
        return root
    }

    /**
     * Creates the presenter subscriptions on every attach, before the base class handles the
     * attach.
     */
    override fun onAttach(view: View) {
        subscriptions()
        super.onAttach(view)
    }

    /**
     * Closes the keyboard so it does not stay open once this view is detached.
     */
    override fun onDetach(view: View) {
        view.closeKeyboard()
        super.onDetach(view)
    }

    private fun addClickListeners() {
        // Back closes the keyboard before the presenter handles navigation.
        root.findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            root.findViewById<ImageView>(R.id.backBtn).closeKeyboard()
            presenter.handleBack()
        }

        root.findViewById<ImageView>(R.id.cancelBtn).setOnClickListener {
            // "cancel" is not matched explicitly in onCreateDialog, so this dialog is built by the
            // else branch with ExitOptions.
            showDialog(true, "cancel")
        }

        // Calls sendUpdates with its default of true, so the field values are always sent.
        root.findViewById<Button>(R.id.nextBtn).setOnClickListener {
            sendUpdates()
        }

        root.findViewById<TextView>(R.id.eligibilityTxt).setOnClickListener {
            viewEligibility()
        }

        // Passes the full sentence, then for each of the two link labels its URL and a callback
        // that logs that link's click through the presenter.
        root.findViewById<TextView>(R.id.agreeTxt).spanClickableText(getString(R.string.registration_by_proceeding_text),
                getString(R.string.registration_Privacy_Policy_button),
                getString(R.string.registration_privacy_policy_url), {
            presenter.logPrivacyPolicyClicked()
        },
                getString(R.string.registration_Terms_of_Use_button),
                getString(R.string.registration_terms_url), {
            presenter.logTermsOfUseClicked()
        })
    }

    /**
     * The link opens only while an activity is attached, but presenter.viewEligibility is called
     * either way.
     */
    private fun viewEligibility() {
        activity?.let {
            it.openLink(
                    R.string.eligibility_requirements_url
            )
        }
        presenter.viewEligibility()
    }

    /**
     * The Next action on email and the Done action on re-entry both send the current pair of email
     * values, so the presenter always compares against the latest text in both fields.
     */
    private fun addEditorActionListeners() {
        root.findViewById<TextInputEditText>(R.id.lastNameInput).onEditorActionGo {
            presenter.validateNameOnGoClick()
        }

        root.findViewById<TextInputEditText>(R.id.emailInput).onEditorActionNext {
            presenter.validateEmailOnNextClick(root.findViewById<TextInputEditText>(R.id.emailInput).value(),
                    root.findViewById<TextInputEditText>(R.id.reentryInput).value())
        }

        root.findViewById<TextInputEditText>(R.id.reentryInput).onEditorActionDone { presenter.compareEmails(root.findViewById<TextInputEditText>(R.id.emailInput).value(),
                root.findViewById<TextInputEditText>(R.id.reentryInput).value()) }

        root.findViewById<TextInputEditText>(R.id.pwdInput).onEditorActionGo {
            presenter.validatePasswordOnGoClick()
        }

        root.findViewById<TextInputEditText>(R.id.phoneInput).onEditorActionGo {
            presenter.validatePhoneOnGoClick(root.findViewById<TextInputEditText>(R.id.phoneInput).value())
        }
    }

    /**
     * Name watchers strip only leading whitespace, so "  Ann " is validated as "Ann ". The label
     * string tells the presenter which name field changed.
     */
    private fun addTextWatchers() {
        root.findViewById<View>(R.id.nameContainer).findViewById<TextInputEditText>(R.id.firstNameInput).addTextChangedListener(EditTextWatcher{
            presenter.validateName(it.toString().trimStart(), "first name")
        })

        root.findViewById<View>(R.id.nameContainer).findViewById<TextInputEditText>(R.id.lastNameInput).addTextChangedListener(EditTextWatcher{
            presenter.validateName(it.toString().trimStart(),  "last name")
        })

        // The re-entry value is sent as well, so editing the first email can change the result of
        // the match against the second.
        root.findViewById<TextInputEditText>(R.id.emailInput).addTextChangedListener(EditTextWatcher { email ->
            presenter.validateEmailOnTextChange(email.toString(), root.findViewById<TextInputEditText>(R.id.reentryInput).value())
        })

        root.findViewById<TextInputEditText>(R.id.pwdInput).addTextChangedListener(EditTextWatcher{
            presenter.validatePassword(it.toString())
        })

        // Every change in the re-entry field compares it again with the email field. This includes
        // the programmatic setText("") done by clearRetype.
        root.findViewById<TextInputEditText>(R.id.reentryInput).addTextChangedListener(EditTextWatcher {
            presenter.compareEmails(root.findViewById<TextInputEditText>(R.id.emailInput).value(),
                    root.findViewById<TextInputEditText>(R.id.reentryInput).value())
        })

        // PhoneNumberFormattingTextWatcher formats the number as it is typed. The super call comes
        // first, and then the presenter checks the text as reported by this callback.
        root.findViewById<TextInputEditText>(R.id.phoneInput).addTextChangedListener(object: PhoneNumberFormattingTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                presenter.checkValidPhoneNumberFormat(s.toString())
            }
        })
    }

    private fun subscriptions() {
        // All disposables are registered in one addDisposables call. In showNext, a true value
        // enables Next only when presenter.isEmailValidated accepts the current email pair, and
        // false always disables it.
        addDisposables(presenter.toggleView
                .observeOn(mainThread())
                .subscribe(::toggleViews),

                presenter.showNext
                        .observeOn(mainThread())
                        .subscribe { root.findViewById<Button>(R.id.nextBtn).isEnabled = if(it) presenter.isEmailValidated(root.findViewById<TextInputEditText>(R.id.emailInput).value(), root.findViewById<TextInputEditText>(R.id.reentryInput).value()) else false },

                presenter.updateHeader
                        .observeOn(mainThread())
                        .subscribe { root.findViewById<TextView>(R.id.headerTxt).text = it },

                presenter.updateNextBtn
                        .observeOn(mainThread())
                        .subscribe { root.findViewById<Button>(R.id.nextBtn).text = it },

                presenter.showRetype
                        .observeOn(mainThread())
                        .subscribe {
                            // A true value shows the re-entry field and draws the check on the
                            // first email. In both cases any email error label is hidden.
                            root.findViewById<TextInputLayout>(R.id.reentryLayout).visibleOrGone(it)
                            root.findViewById<TextInputEditText>(R.id.emailInput).drawValidationCheck(it)
                            root.findViewById<TextView>(R.id.emailError).gone()
                        },

                presenter.showPasswordGroup
                        .observeOn(mainThread())
                        .subscribe {
                            // Entering the password step shows the password visibility and
                            // checklist groups and focuses the password field. It also hides the
                            // re-entry field and the sub-header and draws checks on both email
                            // fields. A false value reverses each of these.
                            root.findViewById<Group>(R.id.pwdVisibilityGroup).visibleOrGone(it)
                            root.findViewById<Group>(R.id.pwdValidationGroup).visibleOrGone(it)
                            root.findViewById<TextInputEditText>(R.id.pwdInput).setFocus(it)
                            root.findViewById<TextInputLayout>(R.id.reentryLayout).visibleOrGone(!it)
                            root.findViewById<TextView>(R.id.subHeader).visibleOrGone(!it)
                            root.findViewById<TextInputEditText>(R.id.emailInput).drawValidationCheck(it)
                            root.findViewById<TextInputEditText>(R.id.reentryInput).drawValidationCheck(it)
                        },

                presenter.changeKeyboardFocus
                        .observeOn(mainThread())
                        .subscribe ( {
                            // Moves the keyboard from the re-entry field to the password field.
                            // Stream errors are logged under the class's simple name.
                            root.findViewById<TextInputEditText>(R.id.reentryInput).closeKeyboard()
                            root.findViewById<TextInputEditText>(R.id.pwdInput).requestFocus()
                            root.findViewById<TextInputEditText>(R.id.pwdInput).openKeyboard()
                        }, {
                            it.log(this::class.simpleName ?: "Anonymous")
                        }),

                presenter.updatePasswordChecklist
                        .observeOn(mainThread())
                        .subscribe(::updateValidationCheckList, ::logError),

                presenter.showEligibility
                        .observeOn(mainThread())
                        .subscribe({
                            // Failures on this stream go to Log.e with the message, not to
                            // logError.
                            root.findViewById<TextView>(R.id.eligibilityTxt).visibleOrGone(it)
                        }, {
                            Log.e(this::class.simpleName ?: "Anonymous", "Error showing eligibility: ${it.message}")
                        }),

                presenter.restoreValues
                        .observeOn(mainThread())
                        .subscribe(::restoreAccountData, ::logError),

                presenter.isValidFirstName
                        .observeOn(mainThread())
                        .subscribe { root.findViewById<TextInputEditText>(R.id.firstNameInput).drawValidationCheck(it) },

                presenter.isValidLastName
                        .observeOn(mainThread())
                        .subscribe { root.findViewById<TextInputEditText>(R.id.lastNameInput).drawValidationCheck(it) },

                presenter.clearRetype
                        .observeOn(mainThread())
                        .subscribe {
                            // Hides and empties the re-entry field. The empty setText fires the
                            // re-entry watcher, so compareEmails runs once more with an empty
                            // second value.
                            root.findViewById<TextInputLayout>(R.id.reentryLayout).gone()
                            root.findViewById<TextInputEditText>(R.id.reentryInput).setText("")
                        },

                presenter.setFocus
                        .observeOn(mainThread())
                        .subscribe(::setFocus, ::logError),

                presenter.setPhone
                        .observeOn(mainThread())
                        .subscribe {
                            // setText also fires the phone watcher and its format check. The caret
                            // is then placed at the length measured after setText, which puts it
                            // after whatever the field now holds.
                            root.findViewById<TextInputEditText>(R.id.phoneInput).setText(it)
                            root.findViewById<TextInputEditText>(R.id.phoneInput).setSelection(root.findViewById<TextInputEditText>(R.id.phoneInput).value().length)
                        },

                presenter.setError
                        .observeOn(mainThread())
                        .subscribe(::setError),

                presenter.sendUpdate
                        .observeOn(mainThread())
                        .subscribe({
                            // The boolean is passed as isNextVisible: false only triggers joinNow
                            // when the steps container is visible, and true also sends the field
                            // values.
                            sendUpdates(it)
                        }, {
                            Log.e(this::class.simpleName ?: "Anonymous", "Failure sending update: ${it.message}")
                        }),

                presenter.hideBack
                        .observeOn(mainThread())
                        .subscribe {
                            // True hides Back and shows Cancel, and false does the opposite, so
                            // one exit control is offered at a time.
                            root.findViewById<ImageView>(R.id.backBtn).visibleOrHidden(!it)
                            root.findViewById<ImageView>(R.id.cancelBtn).visibleOrGone(it)
                        },

                presenter.fillPhone
                        .observeOn(mainThread())
                        .subscribe { root.findViewById<TextInputEditText>(R.id.phoneInput).setText(it) },

                presenter.toggleProgress
                        .observeOn(mainThread())
                        .subscribe(::toggleProgress, ::logError),

                presenter.showPhoneErrorDialog
                        .observeOn(mainThread())
                        .subscribe { showDialog(it, "phone_error_dialog") }

        )
    }

    /**
     * Exactly one step container is visible for STEPS_TO_JOIN, NAME_ENTRY, EMAIL_PASSWORD and
     * PHONE_VALIDATION. Any other value hides all four. For example, EMAIL_PASSWORD shows only
     * emailPwdContainer, and of the three openKeyboard calls only the one on emailInput receives
     * true.
     */
    private fun toggleViews(currentView: AccountCreationLayout) {
        val showNameGroup = currentView == AccountCreationLayout.NAME_ENTRY
        val showEmailPwd = currentView == AccountCreationLayout.EMAIL_PASSWORD
        val showPhone = currentView == AccountCreationLayout.PHONE_VALIDATION

        root.findViewById<View>(R.id.joiningStepsContainer).visibleOrGone(currentView == AccountCreationLayout.STEPS_TO_JOIN)
        root.findViewById<View>(R.id.nameContainer).visibleOrGone(showNameGroup)
        root.findViewById<View>(R.id.emailPwdContainer).visibleOrGone(showEmailPwd)
        root.findViewById<View>(R.id.phoneContainer).visibleOrGone(showPhone)

        root.findViewById<View>(R.id.nameContainer).findViewById<TextInputEditText>(R.id.firstNameInput).openKeyboard(showNameGroup)
        root.findViewById<View>(R.id.emailPwdContainer).findViewById<TextInputEditText>(R.id.emailInput).openKeyboard(showEmailPwd)
        root.findViewById<View>(R.id.phoneContainer).findViewById<TextInputEditText>(R.id.phoneInput).openKeyboard(showPhone)
    }

    /**
     * Closes the keyboard and swaps Next for the spinner and the "creating" text while a request
     * runs. header2, the phone layout and Back are disabled at the same time so input cannot
     * change during the request.
     */
    private fun toggleProgress(inProgress: Boolean) {
        root.closeKeyboard()
        root.findViewById<Button>(R.id.nextBtn).visibleOrHidden(!inProgress)
        root.findViewById<ProgressBar>(R.id.loading).visibleOrHidden(inProgress)
        root.findViewById<TextView>(R.id.creatingTxt).visibleOrHidden(inProgress)
        root.findViewById<TextView>(R.id.header2).isEnabled = !inProgress
        root.findViewById<TextInputLayout>(R.id.phoneInputLayout).isEnabled = !inProgress
        root.findViewById<ImageView>(R.id.backBtn).isEnabled = !inProgress
    }

    /**
     * joinNow is called whenever the steps container is visible, even when isNextVisible is false,
     * and only after that does a false value stop the method.
     */
    private fun sendUpdates(isNextVisible: Boolean = true) {
        if(root.findViewById<View>(R.id.joiningStepsContainer).isVisible()) {
            presenter.joinNow()
        }
        if (!isNextVisible) return

        // All five fields are read whatever step is showing, so the text in hidden fields is sent
        // too. Only the two names have their leading whitespace trimmed, and email, password and
        // phone are sent exactly as typed.
        val first = root.findViewById<View>(R.id.nameContainer).findViewById<TextInputEditText>(R.id.firstNameInput).value().trimStart().toString()
        val last = root.findViewById<View>(R.id.nameContainer).findViewById<TextInputEditText>(R.id.lastNameInput).value().trimStart().toString()
        val email = root.findViewById<View>(R.id.emailPwdContainer).findViewById<TextInputEditText>(R.id.emailInput).value()
        val pwd = root.findViewById<View>(R.id.emailPwdContainer).findViewById<TextInputEditText>(R.id.pwdInput).value()
        val phone = root.findViewById<View>(R.id.phoneContainer).findViewById<TextInputEditText>(R.id.phoneInput).value()
        val progressData = NewUserAccount(first = first, last = last, email = email, password =  pwd, phone = phone)
        presenter.onNextClick(progressData)
    }

    /**
     * Each ValidationText shows one rule. The group stays visible while any rule fails and hides
     * once all five pass: for example, correct length, case and digit but no special character
     * keeps it visible.
     */
    private fun updateValidationCheckList(checkList: PasswordValidationCheckList) {
        root.findViewById<ValidationText>(R.id.validation1).setValid(checkList.isValidLength)
        root.findViewById<ValidationText>(R.id.validation2).setValid(checkList.hasUpperCase)
        root.findViewById<ValidationText>(R.id.validation3).setValid(checkList.hasNumeric)
        root.findViewById<ValidationText>(R.id.validation4).setValid(checkList.hasSpecialChar)
        root.findViewById<ValidationText>(R.id.validation5).setValid(checkList.hasLowerCase)
        root.findViewById<Group>(R.id.pwdValidationGroup).visibleOrGone(
                !checkList.isValidLength ||
                        !checkList.hasUpperCase ||
                        !checkList.hasLowerCase ||
                        !checkList.hasNumeric ||
                        !checkList.hasSpecialChar
        )
    }

    /**
     * Restores both names, the email and the password, but not the phone. Each setText fires that
     * field's watcher, so the presenter validates every restored value again.
     */
    private fun restoreAccountData(accountData: NewUserAccount) {
        root.findViewById<TextInputEditText>(R.id.firstNameInput).setText(accountData.first)
        root.findViewById<TextInputEditText>(R.id.lastNameInput).setText(accountData.last)
        root.findViewById<TextInputEditText>(R.id.emailInput).setText(accountData.email)
        root.findViewById<TextInputEditText>(R.id.pwdInput).setText(accountData.password)
    }

    /**
     * Each of the four fields gets its own flag, so the presenter can move focus with a single
     * emission.
     */
    private fun setFocus(views: ViewOnFocus) {
        root.findViewById<TextInputEditText>(R.id.emailInput).setFocus(views.focusEmail)
        root.findViewById<TextInputEditText>(R.id.reentryInput).setFocus(views.focusReentry)
        root.findViewById<TextInputEditText>(R.id.pwdInput).setFocus(views.focusPwd)
        root.findViewById<TextInputEditText>(R.id.phoneInput).setFocus(views.focusPhone)
    }

    /**
     * The two flags first set label visibility. A phone error with a message shows that message
     * and calls presenter.handleBack. An email error with a message hides the email label again
     * and opens the duplicate-email dialog instead. For example, emailError true with a message
     * and no errorLabel leaves no label visible and only the dialog.
     */
    private fun setError(error: ErrorView) {
        root.findViewById<TextView>(R.id.emailError).visibleOrGone(error.emailError)
        root.findViewById<TextView>(R.id.phoneError).visibleOrGone(error.phoneError)
        if(error.message != null && error.phoneError) {
            root.findViewById<TextView>(R.id.phoneError).text = error.message
            presenter.handleBack()
        }
        if(error.emailError && error.errorLabel != null) {
            root.findViewById<TextView>(R.id.emailError).text = getString(error.errorLabel!!)
        }
        if(error.emailError && error.message != null) {
            root.findViewById<TextView>(R.id.emailError).visibleOrGone(false)
            showDialog(true, "duplicate email")
        }
        // Any non-null errorLabel is also written into the phone error text, whichever flag is
        // set.
        error.errorLabel?.run { root.findViewById<TextView>(R.id.phoneError).text = getString(this) }
    }

    /**
     * Maps a dialog tag to the options shown in a ConfirmationDialog. "cancel" and any unknown tag
     * fall through to ExitOptions.
     */
    override fun onCreateDialog(tag: String): Dialog {
        return when(tag) {
            DUPLICATE_EMAIL -> ConfirmationDialog(activity, EmailExistsOptions(this))
            PHONE_ERROR_DIALOG -> ConfirmationDialog(activity, PhoneExistsOptions(this))
            else ->  ConfirmationDialog(activity, ExitOptions(this))
        }
    }

    /**
     * Logs that signup resumed and closes the cancel dialog, leaving the current step as it was.
     */
    internal fun resumeSignup() {
        presenter.logSignUpResumed()
        dismissDialog("cancel")
    }

    /**
     * Closes the duplicate-email dialog, then asks the presenter to return to the email entry
     * step.
     */
    internal fun goBack() {
        dismissDialog("duplicate email")
        presenter.moveToEmail()
    }

    /**
     * Runs after the base teardown and restores pan mode, so resize mode stays confined to this
     * screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * Shared error handler for several subscriptions, tagged with the class's simple name or
     * "Anonymous".
     */
    private fun logError(err: Throwable) {
        err.log(this::class.simpleName ?: "Anonymous")
    }

    /**
     * The presenter handles the support call before the phone-error dialog is dismissed.
     */
    internal fun callSupport() {
        presenter.callSupport()
        dismissDialog("phone_error_dialog")
    }

    /**
     * Logs the choice and dismisses the phone-error dialog. The phone field keeps its current
     * text.
     */
    internal fun tryDifferentNumber() {
        presenter.logTryDifferentPhone()
        dismissDialog("phone_error_dialog")
    }
}

/**
 * The class passes the same values as string literals to showDialog and dismissDialog, so the
 * literals and these constants must stay equal for onCreateDialog to match the tags.
 */
const val CANCEL: String = "cancel"
const val DUPLICATE_EMAIL: String = "duplicate email"
const val PHONE_ERROR_DIALOG = "phone_error_dialog"

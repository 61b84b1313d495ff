/*
 * Runs the phone PIN step of registration: a PIN field, a submit button, links to resend the code
 * or edit the phone number, and a cancel button. User actions go to PinVerificationPresenter.
 * Presenter streams subscribed on attach update the header, show or clear the PIN error, raise
 * dialogs and toggle progress. onCreateDialog builds a phone-editing dialog, an exit confirmation,
 * or, for any other tag, an enable-fingerprint prompt. The keyboard opens shortly after attach and
 * closes on detach.
 */
package com.dorbetix.dorbetix.ui.registration

import android.app.Dialog
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.closeKeyboard
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.isVisible
import com.dorbetix.dorbetix.base.onEditorActionGo
import com.dorbetix.dorbetix.base.openKeyboard
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.base.visibleOrHidden
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.EditTextWatcher
import com.dorbetix.dorbetix.ui.custom.InputDialog
import com.dorbetix.dorbetix.ui.custom.LinkButton
import com.dorbetix.dorbetix.ui.custom.PinEntryEditText
import com.dorbetix.dorbetix.ui.custom.StandardDialog
import com.dorbetix.dorbetix.workflows.registration.PinVerificationEvents
import com.dorbetix.dorbetix.workflows.registration.PinVerificationPresenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

private const val EDIT_PHONE = "EDIT_PHONE"

class PinVerificationView : DialogHostView<PinVerificationPresenter>() {

    private lateinit var root: View
    private lateinit var pin: PinEntryEditText
    /**
     * Pending delayed focus from onAttach. It is disposed on detach so it cannot fire on a
     * detached view.
     */
    private var focusTimer: Disposable? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_phone_verification, container, false)
        // Set here and again on every attach. onDestroy switches to pan rather than restoring an
        // earlier mode.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        pin = root.findViewById(R.id.pin)

        // Go submits whatever PIN is typed and hides the keyboard.
        pin.onEditorActionGo {
            presenter.verifyPin(it.text.toString())
            pin.closeKeyboard()
        }

        setOnClickListeners()
        addTextChangeListeners()

        return root
    }


    override fun onAttach(view: View) {
        super.onAttach(view)
        subscriptions()

        // Give the view a moment to settle before focusing the PIN field
        focusTimer = Observable.timer(350, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    pin.requestFocus()
                    pin.openKeyboard()
                }

        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }


    override fun onDetach(view: View) {
        super.onDetach(view)
        // Cancels the focus timer if it has not fired yet.
        focusTimer?.dispose()
        pin.closeKeyboard()
    }


    /**
     * Back shows the exit confirmation and returns true, so the press counts as handled. Unlike
     * the cancel icon, it does not report to the presenter.
     */
    override fun handleBack(): Boolean {
        showDialog(true, "cancel")
        return true
    }


    private fun setOnClickListeners() {
        root.findViewById<ImageView>(R.id.cancelBtn)
                .setOnClickListener {
                    cancel()
                }


        root.findViewById<LinkButton>(R.id.resendCode)
                .setOnClickListener {
                    val error = root.findViewById<TextView>(R.id.pinError)
                    // Resend, edit and cancel all pass whether the PIN error is currently shown.
                    presenter.resendPhoneVerificationCode(error.isVisible())
                }


        root.findViewById<LinkButton>(R.id.editPhone)
                .setOnClickListener {
                    // The phone dialog is opened before the presenter is told.
                    showDialog(true, "EDIT_PHONE")
                    val error = root.findViewById<TextView>(R.id.pinError)
                    presenter.onEditPhone(error.isVisible())
                }


        root.findViewById<Button>(R.id.submit)
                .setOnClickListener {
                    // Calls onContinue before verifyPin, in the same order as the automatic check
                    // below.
                    presenter.onContinue()
                    presenter.verifyPin(pin.text.toString())
                    pin.closeKeyboard()
                }
    }


    private fun addTextChangeListeners() {
        // Reaching three characters verifies automatically. Every change, that one included, then
        // hides the error label.
        pin.addTextChangedListener(EditTextWatcher(onTextChanged = {
            if (it.length == 3) {
                presenter.onContinue()
                presenter.verifyPin(it.toString())
            }

            val error = root.findViewById<TextView>(R.id.pinError)
            error.gone()
        }))
    }


    private fun subscriptions() {
        addDisposables(
                presenter.headerText
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            root.findViewById<TextView>(R.id.header2).text = it
                        },

                presenter.showError
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // One flag drives both the error label and the PIN field's own error
                            // state.
                            root.findViewById<TextView>(R.id.pinError).visibleOrGone(it)
                            pin.setError(it)
                        },

                presenter.showDialog
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            showDialog(it)
                        },

                presenter.showProgress.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(::showProgress)
        )
    }

    /**
     * Reports the cancel click before opening the same "cancel" dialog that back uses.
     */
    private fun cancel() {
        val error = root.findViewById<TextView>(R.id.pinError)
        presenter.onCancelClicked(error.isVisible())
        showDialog(true, "cancel")
    }


    private fun showProgress(show: Boolean) {
        root.findViewById<Button>(R.id.submit).visibleOrHidden(!show)

        val progressbar = root.findViewById<ProgressBar>(R.id.loading)
        progressbar.visibleOrHidden(show)

        val loadingText = root.findViewById<TextView>(R.id.loadingText)
        loadingText.visibleOrHidden(show)
    }


    override fun onCreateDialog(tag: String): Dialog {
        when (tag) {
            "EDIT_PHONE" -> return InputDialog(activity, {
                message = getString(R.string.registration_phone_dialog_header)
                hintText = getString(R.string.registration_mobile_number)
                // Formats the number as it is typed. The action sends the entered text to
                // changePhoneNumber, and presenter.dialogStatus is handed to the dialog as its
                // subscription.
                inputTextWatcher = PhoneNumberFormattingTextWatcher()
                inputType = InputType.TYPE_CLASS_PHONE
                actionText = getString(R.string.registration_save_mailing_address_button_title)
                negativeText = getString(R.string.action_cancel)
                // Cancel goes through dismiss(), so the cancellation is logged before the dialog
                // closes.
                negative = { dismiss() }
                failureText = "Invalid phone number"
                action = { presenter.changePhoneNumber(it) }
                subscription = presenter.dialogStatus
            })

            "cancel" -> return ConfirmationDialog(activity, {
                // Continue and finish only dismiss this dialog. Save and exit goes to the
                // presenter's handler.
                positive = { dismissDialog(tag) }
                positiveText = getString(R.string.registration_modal_continue)
                negative = { presenter.handler.saveAndExit() }
                negativeText = getString(R.string.registration_save_exit)
                message = getString(R.string.registration_exit_window_message)
                title = getString(R.string.registration_exit_window_title)
                doOnFinish = { dismissDialog(tag) }
            })
        }

        // Any other tag offers to enable fingerprint login
        return StandardDialog(activity, {
            // Go passes true and dismisses nothing here. Cancel dismisses first, then calls
            // enableFingerprint with its default argument.
            positive = { presenter.enableFingerprint(true) }
            positiveText = getString(R.string.action_go)
            negative = { dismissDialog(tag); presenter.enableFingerprint() }
            negativeText = getString(R.string.action_cancel)
            message = getString(R.string.registration_enable_fingerprint)
            icon = R.drawable.ic_fingerprint_default
        })
    }


    /**
     * Serves as the EDIT_PHONE dialog's negative action. It logs the cancellation, then closes
     * that dialog by tag.
     */
    internal fun dismiss() {
        presenter.logEditPhoneNumberCancelled()
        dismissDialog("EDIT_PHONE")
    }


    override fun onDestroy() {
        super.onDestroy()
        // Leaves the window in pan mode rather than whatever mode it had before this view.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }
}

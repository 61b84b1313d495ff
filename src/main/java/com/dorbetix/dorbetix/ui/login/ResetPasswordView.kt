/*
 * Screen for requesting a password reset by phone number. The phone field formats input as it is
 * typed and sends every change to the presenter. The presenter's isValid, showError and infoDialog
 * streams then enable the send button, show error text or open the confirmation dialog. After
 * attaching, the window switches to resize mode and the keyboard opens on the phone field after a
 * short delay. onDestroy cancels that delay and restores pan mode.
 */
package com.dorbetix.dorbetix.ui.login

import android.app.Dialog
import android.content.Context.INPUT_METHOD_SERVICE
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.invisible
import com.dorbetix.dorbetix.base.onEditorActionGo
import com.dorbetix.dorbetix.base.openKeyboard
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.ui.custom.InfoDialog
import com.dorbetix.dorbetix.workflows.login.ResetPasswordPresenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.view_reset_password.view.*
import java.util.concurrent.TimeUnit

class ResetPasswordView : DialogHostView<ResetPasswordPresenter>() {

    private lateinit var root: View

    /**
     * Holds the pending keyboard delay so it can be cancelled if the view re-attaches or is
     * destroyed first.
     */
    private var keyboardTimer: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_reset_password, container, false).apply {
            phoneTxt.addTextChangedListener(object : PhoneNumberFormattingTextWatcher() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    super.onTextChanged(s, start, before, count)
                    // Validation sees the text after the formatting watcher has run.
                    presenter.validatePhoneNumber(s)
                }
            })

            phoneTxt.onEditorActionGo { resetPassword() }
            sendBtn.setOnClickListener { resetPassword() }
            backBtn.setOnClickListener { close() }
        }

        // Subscriptions are made in onCreateView, once per created view, instead of on each attach
        // as LoginView does.
        subscriptions()
        return root
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Short delay before resizing the window and opening the keyboard on the phone field
        keyboardTimer?.dispose()
        keyboardTimer = Observable.timer(350, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
                    view.phoneTxt.openKeyboard()
                }
    }

    internal fun close() {
        // The keyboard is hidden before handleBack so it does not stay on screen after leaving the
        // view.
        closeSoftKeypad()
        presenter.handleBack()
    }

    private fun resetPassword() {
        // The send button is disabled to block repeated requests until isValid or showError
        // enables it again.
        root.sendBtn.isEnabled = false
        presenter.resetPassword(root.phoneTxt.text.toString())
    }

    private fun showError(@StringRes error: Int) {
        root.errorTxt.visible()
        root.errorTxt.setText(error)
        // A bad phone number keeps sending disabled and the keyboard open so the number can be
        // corrected. Any other error enables a retry and hides the keyboard.
        root.sendBtn.isEnabled = error != R.string.reset_password_bad_phone

        if (error != R.string.reset_password_bad_phone) closeSoftKeypad()
    }

    private fun closeSoftKeypad() {
        (this.applicationContext?.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                root.phoneTxt.applicationWindowToken, 0
        )
    }

    private fun subscriptions() {
        val isValid = presenter.isValid.subscribe { isValid ->
            root.sendBtn.isEnabled = isValid
            // Any change in validity also clears an earlier error message.
            root.errorTxt.invisible()
        }

        val showDialog = presenter.infoDialog.subscribe { showDialog(tag = it) }

        val showError = presenter.showError.subscribe { showError(it) }

        addDisposables(isValid, showDialog, showError)
    }

    override fun onCreateDialog(tag: String): Dialog = InfoDialog(activity) {
        this.title = getString(R.string.account_password_reset_header)
        // The message inserts the phone number currently in the field.
        this.message = root.resources.getString(R.string.account_password_reset_message, root.phoneTxt.text.toString())
        actionText = getString(android.R.string.ok)
        // Hides the dialog and then leaves the screen through close().
        action = {
            showDialog(false)
            close()
        }
    }

    override fun onDestroy() {
        // Cancels a keyboard timer that has not fired yet, so it cannot run after the view is
        // destroyed.
        keyboardTimer?.dispose()
        super.onDestroy()
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_PAN)
    }

}

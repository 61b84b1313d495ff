/*
 * Controller for the email and password login screen, with the presenter doing the real work.
 * onCreateView inflates the layout into root, fills in the stored email and wires the input
 * listeners. onAttach then subscribes to the presenter's streams, which drive error text, the
 * validation check, the progress spinner, the fingerprint toggle and the dialogs. Email typing
 * goes through the emailCheck subject, so validation runs only after a pause. The window is
 * switched to resize mode while this view exists and back to pan mode when it is destroyed.
 */
package com.dorbetix.dorbetix.ui.login

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.closeKeyboard
import com.dorbetix.dorbetix.base.drawValidationCheck
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.onEditorActionGo
import com.dorbetix.dorbetix.base.onEditorActionNext
import com.dorbetix.dorbetix.base.setFocus
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.base.visibleOrHidden
import com.dorbetix.dorbetix.ui.custom.EditTextWatcher
import com.dorbetix.dorbetix.ui.custom.InfoDialog
import com.dorbetix.dorbetix.ui.custom.StandardDialog
import com.dorbetix.dorbetix.workflows.login.LoginPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.view_login.view.*

private const val PASSWORD_CHANGED = "PASSWORD_CHANGED"
private const val PASSWORD_RESET = "PASSWORD_RESET"

/**
 * Every method reads root, so nothing may run before onCreateView has assigned it.
 */
class LoginView : DialogHostView<LoginPresenter>() {

    private lateinit var root: View

    /**
     * Receives each change to the email field. subscriptions() filters and debounces these values
     * before they reach presenter.validateUserName.
     */
    private val emailCheck = PublishSubject.create<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_login, container, false)
        // initViews runs before addListeners, so filling in the stored email does not fire the
        // text watcher or emit to emailCheck.
        initViews()
        addListeners()
        // Resize mode keeps the inputs and login button above the keyboard. onDestroy sets the
        // window back to pan mode.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return root
    }

    private fun initViews(){
        root.userInput.setText(presenter.getUserEmail(), TextView.BufferType.EDITABLE)
    }

    private fun addListeners(){
        root.backBtn.setOnClickListener {
            root.backBtn.closeKeyboard()
            presenter.handleBack()
        }
        root.userInput.onEditorActionNext {
            // Pressing Next on the email field validates it at once and moves focus to the
            // password, without waiting for the debounce.
            presenter.validateUserNameOnNext(root.userInput.text)
            root.pwdInput.setFocus(true)
        }
        root.userInput.addTextChangedListener(EditTextWatcher {
            emailCheck.onNext(it.toString())
        })
        root.pwdInput.onEditorActionGo {
            root.pwdInput.closeKeyboard()
            login()
        }
        root.pwdInput.addTextChangedListener(EditTextWatcher {
            // Each password edit re-runs the email validation, so showPassword emits again and the
            // login button's enabled state is recomputed against the new password text.
            presenter.validateUserName(root.userInput.text)
        })
        root.resetPwdTxt.setOnClickListener {
            root.resetPwdTxt.closeKeyboard()
            presenter.onResetPwdClicked()
        }
        root.loginBtn.setOnClickListener {
            root.pwdInput.closeKeyboard()
            login()
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // The presenter supplies the username through a callback, and setUsername overwrites the
        // email field with it.
        presenter.populateUsername {
            username -> setUsername(username)
        }
        subscriptions()
    }

    private fun subscriptions() {
        // These subscriptions are made on every attach and collected through addDisposables.
        addDisposables(
                presenter
                        .loginError
                        .subscribe { error ->
                            root.loginBtn.isEnabled = false
                            // An error code of 0 asks for the password reset dialog
                            if (error == 0) {
                                showDialog(true, "PASSWORD_RESET")
                            } else {
                                if (!isConnected()) {
                                    // With no active network the connectivity message replaces the
                                    // presenter's error, whatever its value.
                                    root.loginError.text = getString(R.string.network_connectivity_error)
                                    showInvalidLoginAttemptView()
                                } else {
                                    // Any non-zero error is used as a string resource id.
                                    root.loginError.text = getString(error)
                                    showInvalidLoginAttemptView()
                                }
                            }
                        },
                emailCheck.filter {
                    it.isNotEmpty()
                }
                        .debounce(1000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            presenter.validateUserName(it)
                        },
                presenter
                        .showPassword
                        .subscribe {
                            // A valid email (true) hides any earlier email error. A false value
                            // leaves the error visible, which emailError may set.
                            if (it) root.emailError.gone()
                            root.userInput.drawValidationCheck(it)
                            // Login is enabled only when the email is valid and the password is
                            // non-empty. For example, true with an empty password gives false.
                            root.loginBtn.isEnabled = (it && root.pwdInput.text?.isNotEmpty() == true)
                        },
                presenter
                        .emailError
                        .subscribe {
                            root.emailError.visible()
                        },
                presenter
                        .showProgress
                        .subscribe {
                            // The spinner and the login button swap places, so the button cannot
                            // be tapped while a request is in progress.
                            root.loginProgress.visibleOrHidden(it)
                            root.loginBtn.visibleOrHidden(!it)
                        },
                presenter.isFingerprintEligible
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            root.toggle.visibleOrHidden(it)
                        },
                presenter
                        .isTokenInvalid
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            if (it) {
                                showDialog(true, "PASSWORD_CHANGED")
                            }
                        }
                )
    }

    fun setUsername(userName: String) {
        root.userInput.setText(userName)
    }

    private fun isConnected(): Boolean {
        val connectivityManager = applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // A null activeNetworkInfo, meaning no network, compares unequal to true and returns
        // false.
        return activeNetwork?.isConnectedOrConnecting == true
    }

    private fun login() {
        // The string templates turn the fields' Editable text into plain strings. The toggle's
        // checked state is passed along with the credentials.
        presenter.doLogin(
                "${root.userInput.text}", "${root.pwdInput.text}", root.toggle.isChecked)
    }

    override fun onCreateDialog(tag: String): Dialog {
        // The tag selects the dialog. Any tag other than the two password tags gets the
        // fingerprint prompt.
        return when (tag) {
            "PASSWORD_RESET" -> InfoDialog(activity, {
                title = getString(R.string.login_error_too_many_failures_title)
                message = getString(R.string.login_error_too_many_failures_body)
                // Closes the dialog and then starts the same reset flow as the "reset password"
                // link.
                action = {
                    dismissDialog("PASSWORD_RESET")
                    presenter.onResetPwdClicked()
                }
                actionText = getString(R.string.login_error_reset_password_button)
            })
            "PASSWORD_CHANGED" -> InfoDialog(activity, {
                title = getString(R.string.login_password_changed_title)
                message = getString(R.string.login_password_changed_message)
                action = {
                    dismissDialog("PASSWORD_CHANGED")
                }
                actionText = getString(R.string.login_password_changed_action_text)
            })
            else -> StandardDialog(activity, {
                message = activity?.getString(R.string.login_text_fingerprint)
                // Both buttons finish login the same way, so the choice only dismisses the prompt.
                // Outside taps are disabled so that one of them must be pressed.
                positive = {
                    presenter.handler.onLoginSuccess()
                }
                negative = {
                    presenter.handler.onLoginSuccess()
                }
                icon = R.drawable.ic_fingerprint_default
                textAlignment = Gravity.CENTER
                enableOutsideClicks = false
            })
        }
    }

    private fun showInvalidLoginAttemptView() {
        root.loginError.visibility = View.VISIBLE
        // Focusing the password field and selecting all of it lets the next keystrokes replace the
        // rejected password.
        root.pwdInput.requestFocus()
        root.pwdInput.selectAll()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the resize mode set in onCreateView.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

}

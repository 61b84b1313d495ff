/*
 * Drives the payment step of registration, with a card details container and a billing address
 * container, and leaves validation and flow decisions to PaymentVerificationPresenter. Input goes
 * out through text watchers, keyboard actions and click listeners that call the presenter. Results
 * come back through presenter streams subscribed on attach. These streams enable the next button,
 * swap the visible container, mark fields, restore saved values and raise dialogs. Dialogs are
 * requested by string tag and built in onCreateDialog from this package's options classes. The
 * window's soft input mode is switched to resize on creation and restored on destroy.
 */
package com.dorbetix.dorbetix.ui.registration

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText
import com.dorbetix.model.services.system.MailingAddress
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.closeKeyboard
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.drawValidationCheck
import com.dorbetix.dorbetix.base.isVisible
import com.dorbetix.dorbetix.base.onEditorActionGo
import com.dorbetix.dorbetix.base.onEditorActionNext
import com.dorbetix.dorbetix.base.openKeyboard
import com.dorbetix.dorbetix.base.setFocus
import com.dorbetix.dorbetix.base.value
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.base.visibleOrHidden
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.EditTextWatcher
import com.dorbetix.dorbetix.ui.custom.SecurityCodeDialog
import com.dorbetix.dorbetix.ui.custom.StandardDialog
import com.dorbetix.dorbetix.workflows.registration.PaymentDetails
import com.dorbetix.dorbetix.workflows.registration.PaymentErrorView
import com.dorbetix.dorbetix.workflows.registration.PaymentVerificationLayout
import com.dorbetix.dorbetix.workflows.registration.PaymentVerificationPresenter

import io.reactivex.android.schedulers.AndroidSchedulers

private const val ERROR_DIALOG = "error_dialog"
private const val SECURITY_CODE = "security code"

class PaymentVerificationView : DialogHostView<PaymentVerificationPresenter>() {

    // Set while the card number is rewritten, so the resulting text change is skipped
    private var ccFlag = false
    /**
     * Soft input mode the window had before onCreateView switched it to resize. It stays null when
     * there was no activity or window, and then nothing is restored.
     */
    private var softInputMode: Int? = null
    /**
     * Inflated layout, set in onCreateView. Every view lookup goes through it, so nothing that
     * reads it may run before creation.
     */
    private lateinit var root: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        // Listeners are wired during inflation, so any later setText, including restored values,
        // passes through the watchers.
        return inflater.inflate(R.layout.view_payment, container, false).also {
            root = it
            setClickListeners()
            addEditorActionListeners()
            addTextWatchers()
            // Read before the change on the next line so that onDestroy and onDestroyView can put
            // it back.
            softInputMode = activity?.window?.attributes?.softInputMode
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    override fun onAttach(view: View) {
        subscriptions()
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        // Calls this class's own closeKeyboard, not the View extension of the same name used
        // elsewhere.
        closeKeyboard()
        super.onDetach(view)
    }

    override fun onDestroy() {
        // Puts back the mode saved in onCreateView, if any.
        softInputMode?.let { activity?.window?.setSoftInputMode(it) }
        super.onDestroy()
    }

    override fun onDestroyView(view: View) {
        // Applies the same saved value as onDestroy. softInputMode is never cleared, so both calls
        // restore it.
        softInputMode?.let { activity?.window?.setSoftInputMode(it) }
        super.onDestroyView(view)
    }

    /**
     * Clears focus from whichever view holds it, then hides the soft keyboard for that view's
     * window. The system service lookup needs an attached activity.
     */
    private fun closeKeyboard() {
        val view = activity?.currentFocus
        view?.clearFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    private fun setClickListeners() {
        // The cancel icon opens the exit confirmation through cancel().
        root.findViewById<ImageView>(R.id.cancelBtn).setOnClickListener { cancel() }
        // Back stores the typed address first, so the presenter decides with current data. It also
        // passes whether next is enabled and whether the card details step is showing.
        root.findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            root.findViewById<ImageView>(R.id.backBtn).closeKeyboard()
            presenter.setAddress(getAddressData())
            presenter.onBackPressed(root.findViewById<Button>(R.id.nextBtn).isEnabled, root.findViewById<View>(R.id.paymentDetailsContainer).isVisible())
        }
        // Logs completion for whichever step is visible, checking card details first. It then
        // stores the address and asks the presenter to advance through sendUpdates.
        root.findViewById<Button>(R.id.nextBtn).setOnClickListener {
            if (root.findViewById<View>(R.id.paymentDetailsContainer).isVisible()) {
                presenter.logCreditCardEntryComplete()
            } else if (root.findViewById<View>(R.id.billingDetailsContainer).isVisible()) {
                presenter.logAddressEntryComplete()
            }
            presenter.setAddress(getAddressData())
            sendUpdates()
        }
        // The "security code" tag selects SecurityCodeDialog in onCreateDialog.
        root.findViewById<ImageView>(R.id.infoBtn).setOnClickListener {
            presenter.onInfoButtonClicked()
            showDialog(true, "security code")
        }
        root.findViewById<TextView>(R.id.promoTxt).setOnClickListener { presenter.onPromoClicked() }
    }

    private fun cancel() {
        // "cancel" has no branch of its own in onCreateDialog, so the else branch gives it the
        // exit ConfirmationDialog.
        showDialog(true, "cancel")
    }

    private fun addEditorActionListeners() {
        root.findViewById<TextInputEditText>(R.id.ccInput).onEditorActionNext {
            presenter.validateCardNumberOnNext(root.findViewById<TextInputEditText>(R.id.ccInput).value())
            root.findViewById<TextInputEditText>(R.id.expiryDateInput).setFocus(true)
        }
        root.findViewById<TextInputEditText>(R.id.nameInCardInput).onEditorActionNext {
            presenter.validateName(root.findViewById<TextInputEditText>(R.id.nameInCardInput).value())
            root.findViewById<TextInputEditText>(R.id.ccInput).setFocus(true)
        }
        root.findViewById<TextInputEditText>(R.id.expiryDateInput).onEditorActionNext {
            presenter.validateExpiryOnNextClick(root.findViewById<TextInputEditText>(R.id.expiryDateInput).value())
            root.findViewById<TextInputEditText>(R.id.secureCodeInput).setFocus(true)
        }
        root.findViewById<TextInputEditText>(R.id.secureCodeInput).onEditorActionGo {
            presenter.validateCVCOnGoClick(root.findViewById<TextInputEditText>(R.id.secureCodeInput).value())
        }
        root.findViewById<TextInputEditText>(R.id.zipInput).onEditorActionGo {
            presenter.onBillingAddressGoClick(
                root.findViewById<TextInputEditText>(R.id.addressInput1).value(),
                root.findViewById<TextInputEditText>(R.id.addressInput2).value(),
                root.findViewById<TextInputEditText>(R.id.cityInput).value(),
                root.findViewById<TextInputEditText>(R.id.stateInput).value(),
                root.findViewById<TextInputEditText>(R.id.zipInput).value()
            )
        }
        root.findViewById<TextInputEditText>(R.id.addressInput1).onEditorActionNext {
            root.findViewById<TextInputEditText>(R.id.addressInput2).setFocus(true)
        }
        root.findViewById<TextInputEditText>(R.id.addressInput2).onEditorActionNext {
            root.findViewById<TextInputEditText>(R.id.cityInput).setFocus(true)
        }
        root.findViewById<TextInputEditText>(R.id.cityInput).onEditorActionNext { root.findViewById<TextInputEditText>(R.id.stateInput).setFocus(true) }
        root.findViewById<TextInputEditText>(R.id.stateInput).onEditorActionNext { root.findViewById<TextInputEditText>(R.id.zipInput).setFocus(true) }
    }


    /**
     * Every field validates as it changes; the card number and expiry fields also rewrite their
     * own text.
     */
    private fun addTextWatchers() {
        root.findViewById<TextInputEditText>(R.id.ccInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Formats the raw text, validates the formatted value and writes it back. setText
            // fires this callback again at once, and ccFlag makes that nested call only clear the
            // flag. Without the flag, formatting would trigger itself without end.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (ccFlag) {
                    ccFlag = false
                } else {
                    val result = presenter.formatCardNumber(s.toString())
                    presenter.validateCardNumber(result)
                    ccFlag = true
                    root.findViewById<TextInputEditText>(R.id.ccInput).setText(result)
                    // Places the cursor after the last formatted character.
                    root.findViewById<TextInputEditText>(R.id.ccInput).setSelection(result.length)
                }
            }
        })
        root.findViewById<TextInputEditText>(R.id.nameInCardInput).addTextChangedListener(EditTextWatcher(
            onTextChanged = { presenter.validateName(it.toString()) }
        ))
        root.findViewById<TextInputEditText>(R.id.expiryDateInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // This runs before afterTextChanged, so the presenter sees the text as typed first. A
            // "/" inserted below fires the watcher again, which validates a second time.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                presenter.validateExpiry(s.toString())
            }

            // Keeps the expiry as digits with a "/" separator, turning "-" into "/"
            override fun afterTextChanged(editable: Editable) {
                // Only the last character is checked. At lengths 3, 6 and so on, a digit gets "/"
                // put in front of it while the text has at most one "/", so "123" becomes "12/3".
                // At those lengths "-" becomes "/", so "12-" becomes "12/", and any other
                // character is dropped. At other lengths a non-digit is dropped, so "1a" becomes
                // "1". Each edit re-enters here; "12/3" has length 4 and ends in a digit, so it
                // stays.
                if (editable.isNotEmpty()) {
                    val c = editable[editable.length - 1]
                    if (editable.length % 3 == 0) {
                        if (Character.isDigit(c) || c == '-' || c == '/') {
                            if ('-' == c) {
                                editable.replace(editable.length - 1, editable.length, "/")
                            } else if (Character.isDigit(c) && TextUtils.split(editable.toString(), "/").size <= 2) {
                                editable.insert(editable.length - 1, "/")
                            }
                        } else {
                            editable.delete(editable.length - 1, editable.length)
                        }
                    } else {
                        if (!Character.isDigit(c)) {
                            editable.delete(editable.length - 1, editable.length)
                        }
                    }
                }
            }
        })
        root.findViewById<TextInputEditText>(R.id.secureCodeInput).addTextChangedListener(EditTextWatcher(onTextChanged = {
            presenter.validateCVC(it.toString())
        }))
        root.findViewById<TextInputEditText>(R.id.addressInput1).addTextChangedListener(EditTextWatcher(
            onTextChanged = {
                presenter.checkForEmptyFields(
                    it.toString(),
                    root.findViewById<TextInputEditText>(R.id.cityInput).value(),
                    root.findViewById<TextInputEditText>(R.id.stateInput).value(),
                    root.findViewById<TextInputEditText>(R.id.zipInput).value()
                )
            }
        ))
        root.findViewById<TextInputEditText>(R.id.cityInput).addTextChangedListener(EditTextWatcher(
            onTextChanged = {
                presenter.checkForEmptyFields(
                    root.findViewById<TextInputEditText>(R.id.addressInput1).value(),
                    it.toString(),
                    root.findViewById<TextInputEditText>(R.id.stateInput).value(),
                    root.findViewById<TextInputEditText>(R.id.zipInput).value()
                )
            }
        ))
        root.findViewById<TextInputEditText>(R.id.stateInput).addTextChangedListener(EditTextWatcher(
            onTextChanged = {
                presenter.checkForEmptyFields(
                    root.findViewById<TextInputEditText>(R.id.addressInput1).value(),
                    root.findViewById<TextInputEditText>(R.id.cityInput).value(),
                    it.toString(),
                    root.findViewById<TextInputEditText>(R.id.zipInput).value()
                )
            }
        ))
        // Worked case for the length rule below: "9021" reaches the presenter as "", "90210" as
        // typed. getAddressData still reads the zip as typed.
        root.findViewById<TextInputEditText>(R.id.zipInput).addTextChangedListener(EditTextWatcher(
            onTextChanged = {
                // An incomplete zip counts as empty
                val zip = if (it.length == 5) it.toString() else ""
                presenter.checkForEmptyFields(
                    root.findViewById<TextInputEditText>(R.id.addressInput1).value(),
                    root.findViewById<TextInputEditText>(R.id.cityInput).value(),
                    root.findViewById<TextInputEditText>(R.id.stateInput).value(),
                    zip
                )
            }
        ))
    }

    private fun subscriptions() {
        // Every stream is observed on the main thread because each handler touches views. All
        // subscriptions go to addDisposables.
        addDisposables(
            presenter.showNext.observeOn(AndroidSchedulers.mainThread()).subscribe {
                root.findViewById<Button>(R.id.nextBtn).isEnabled = it
            },
            presenter.showName.observeOn(AndroidSchedulers.mainThread()).subscribe {
                root.findViewById<TextInputEditText>(R.id.nameInCardInput).setText(it)
            },
            presenter.updateHeader.observeOn(AndroidSchedulers.mainThread()).subscribe {
                root.findViewById<TextView>(R.id.paymentHeader).text = it
            },
            presenter.updateNextBtn.observeOn(AndroidSchedulers.mainThread()).subscribe {
                root.findViewById<Button>(R.id.nextBtn).text = it
            },
            presenter.toggleView.observeOn(AndroidSchedulers.mainThread()).subscribe(::toggleView),
            presenter.showPromo.observeOn(AndroidSchedulers.mainThread()).subscribe {
                root.findViewById<TextView>(R.id.promoTxt).visibleOrGone(it)
            },
            presenter.sendUpdate.observeOn(AndroidSchedulers.mainThread()).subscribe(::sendUpdates),
            presenter.showCancel.observeOn(AndroidSchedulers.mainThread()).subscribe {
                // One flag shows one icon and applies the opposite value to the other, so cancel
                // and back swap places.
                root.findViewById<ImageView>(R.id.cancelBtn).visibleOrGone(it)
                root.findViewById<ImageView>(R.id.backBtn).visibleOrGone(!it)
            },
            presenter.highlightError.observeOn(AndroidSchedulers.mainThread()).subscribe(::setErrorState),
            presenter.showErrorText.observeOn(AndroidSchedulers.mainThread()).subscribe {
                // Only whether the text is blank is used; the dialog built for this tag shows an
                // empty message.
                showDialog(it.isNotBlank(), "error_dialog")
            },
            presenter.restoreValues.observeOn(AndroidSchedulers.mainThread()).subscribe(::restorePaymentDetails),
            presenter.showProgress.observeOn(AndroidSchedulers.mainThread()).subscribe(::showProgress)
        )
    }

    /**
     * Hides both containers, then shows the requested one and opens the keyboard on a field in it;
     * the else branch leaves both hidden. On card details, focus goes to the card number when a
     * name is already filled in, otherwise to the name.
     */
    private fun toggleView(view: PaymentVerificationLayout) {
        root.findViewById<View>(R.id.paymentDetailsContainer).gone()
        root.findViewById<View>(R.id.billingDetailsContainer).gone()
        when (view) {
            PaymentVerificationLayout.PAYMENT_DETAILS -> {
                root.findViewById<View>(R.id.paymentDetailsContainer).visible()
                if (root.findViewById<View>(R.id.paymentDetailsContainer).findViewById<TextInputEditText>(R.id.nameInCardInput).text?.isNotEmpty() == true) {
                    root.findViewById<View>(R.id.paymentDetailsContainer).findViewById<TextInputEditText>(R.id.ccInput).openKeyboard()
                } else {
                    root.findViewById<View>(R.id.paymentDetailsContainer).findViewById<TextInputEditText>(R.id.nameInCardInput).openKeyboard()
                }
            }
            PaymentVerificationLayout.BILLING_ADDRESS -> {
                root.findViewById<View>(R.id.billingDetailsContainer).visible()
                root.findViewById<View>(R.id.billingDetailsContainer).findViewById<TextInputEditText>(R.id.addressInput1).openKeyboard()
            }
            else -> {}
        }
    }

    /**
     * The default true serves the next button; false values from the presenter's sendUpdate stream
     * are ignored.
     */
    private fun sendUpdates(send: Boolean = true) {
        if (send) {
            root.findViewById<Button>(R.id.nextBtn).closeKeyboard()
            presenter.onNextClick()
        }
    }

    /**
     * Each setText fires that field's watcher, so restored values are validated, and the card
     * number is reformatted, as if typed.
     */
    private fun restorePaymentDetails(data: PaymentDetails) {
        root.findViewById<TextInputEditText>(R.id.addressInput1).setText(data.address1)
        root.findViewById<TextInputEditText>(R.id.addressInput2).setText(data.address2)
        root.findViewById<TextInputEditText>(R.id.cityInput).setText(data.city)
        root.findViewById<TextInputEditText>(R.id.stateInput).setText(data.state)
        root.findViewById<TextInputEditText>(R.id.zipInput).setText(data.zip)
        root.findViewById<TextInputEditText>(R.id.ccInput).setText(data.cardNo)
        root.findViewById<TextInputEditText>(R.id.nameInCardInput).setText(data.name)
        root.findViewById<TextInputEditText>(R.id.expiryDateInput).setText(data.expiry())
        root.findViewById<TextInputEditText>(R.id.secureCodeInput).setText(data.cvc)
    }

    /**
     * "error_dialog" and "security code" each get their own dialog. Every other tag, "cancel"
     * included, gets the exit confirmation. Each options object holds this view so its actions can
     * call back into it.
     */
    override fun onCreateDialog(tag: String): Dialog {
       return when(tag) {
            "error_dialog" -> StandardDialog(activity, PaymentErrorDialogOptions(this))
           "security code" -> SecurityCodeDialog(activity, SecurityCodeDialogOptions(this))
           else -> ConfirmationDialog(activity, ExitConfirmationDialogOptions(this))
        }
    }

    /**
     * Applies only the checks that are present; a null check leaves that field's mark as it was.
     * Address fields are never marked here.
     */
    private fun setErrorState(errorView: PaymentErrorView) {
        with(root) {
            errorView.cardCheck?.let {
                findViewById<TextInputEditText>(R.id.ccInput).drawValidationCheck(it)
            }
            errorView.nameCheck?.let {
                findViewById<TextInputEditText>(R.id.nameInCardInput).drawValidationCheck(it)
            }
            errorView.cvcCheck?.let {
                findViewById<TextInputEditText>(R.id.secureCodeInput).drawValidationCheck(it)
            }
            errorView.expiryCheck?.let {
                findViewById<TextInputEditText>(R.id.expiryDateInput).drawValidationCheck(it)
            }
        }
    }

    /**
     * Reads the five address inputs in constructor order, with no length rule on the zip.
     */
    private fun getAddressData(): MailingAddress {
        return MailingAddress(
            root.findViewById<TextInputEditText>(R.id.addressInput1).value(),
            root.findViewById<TextInputEditText>(R.id.addressInput2).value(),
            root.findViewById<TextInputEditText>(R.id.cityInput).value(),
            root.findViewById<TextInputEditText>(R.id.stateInput).value(),
            root.findViewById<TextInputEditText>(R.id.zipInput).value()
        )
    }

    /**
     * Swaps the next button for the spinner and loading text, and back again when show is false.
     */
    private fun showProgress(show: Boolean) {
        root.findViewById<Button>(R.id.nextBtn).visibleOrHidden(!show)
        root.findViewById<ProgressBar>(R.id.loading).visibleOrHidden(show)
        root.findViewById<TextView>(R.id.loadingText).visibleOrHidden(show)
    }

}

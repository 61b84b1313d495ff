/*
 * Drives a PIN entry screen whose typing and clicks go to a PinCreationPresenter, which answers
 * through observable streams for button enablement, error text, progress, heading text and close
 * behaviour. onCreateView inflates the layout and wires the input listeners. onAttach then
 * subscribes to those streams against the inflated root and pin field, registering them through
 * addDisposables, so it relies on onCreateView having run first. Closing asks the presenter to
 * close and then shows a confirmation dialog to continue or save and exit.
 */
package com.dorbetix.dorbetix.ui.registration.driver

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.closeKeyboard
import com.dorbetix.dorbetix.base.onEditorActionNext
import com.dorbetix.dorbetix.base.openKeyboard
import com.dorbetix.dorbetix.base.visibleOrHidden
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.EditTextWatcher
import com.dorbetix.dorbetix.ui.custom.PinEntryEditText
import com.dorbetix.dorbetix.workflows.registration.driver.PinCreationPresenter

class PinCreationView : DialogHostView<PinCreationPresenter>() {

    private lateinit var root: View

    private lateinit var pin: PinEntryEditText


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_pin_creation, container, false).also {
            it.findViewById<ImageView>(R.id.closeBtn).setOnClickListener { close() }
            it.findViewById<Button>(R.id.sendBtn).setOnClickListener {
                root.closeKeyboard()
                presenter.createPin()
            }
            pin = it.findViewById(R.id.pin)
            // Resize mode stays in effect while this screen exists; onDestroy switches the window
            // to pan mode.
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            pin.onEditorActionNext {
                // Only submit once the full four-digit PIN has been entered
                if (it.text.length == 4) {
                    presenter.validatePin(it.text.toString())
                    it.closeKeyboard()
                }
            }
            // Validation runs on every edit, so the presenter sees each partial value, such as
            // "12", not only complete four-digit PINs.
            pin.addTextChangedListener(EditTextWatcher(afterTextChanged = { text ->
                presenter.validatePin(text.toString())
            }))
        }

        return root
    }


    override fun onAttach(view: View) {
        super.onAttach(view)
        // Each closeBtnBehavior emission replaces the close listener set in onCreateView, so the
        // presenter decides what closing does, with the keyboard hidden first.
        addDisposables(
                presenter.enableNextButton.subscribe { enable -> root.findViewById<Button>(R.id.sendBtn).isEnabled = enable },
                presenter.errorMessage.subscribe { error -> root.findViewById<TextView>(R.id.errorTxt).text = error },
                presenter.showProgress.subscribe(::showProgress),
                presenter.updateMessage.subscribe { message -> root.findViewById<TextView>(R.id.inputNameTxt).text = message },
                presenter.closeBtnBehavior.subscribe { onClick ->
                    root.findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
                        root.closeKeyboard()
                        onClick()
                    }
                }
        )
        pin.requestFocus()
        pin.openKeyboard()
        // Validating the text already in the field lets the presenter set the button state and
        // error at once, e.g. for an empty field on first attach.
        presenter.validatePin(pin.text.toString())
    }

    override fun onCreateDialog(tag: String): Dialog {

        return ConfirmationDialog(activity) {

            // Continuing and finishing both only dismiss the dialog for this tag, so the PIN
            // screen stays open.
            positive = { dismissDialog(tag) }
            positiveText = getString(R.string.registration_modal_continue)

            negative = {
                root.closeKeyboard()
                presenter.handler.saveAndExit()
            }
            negativeText = getString(R.string.registration_save_exit)
            message = getString(R.string.registration_exit_window_message)
            title = getString(R.string.registration_exit_window_title)

            doOnFinish = { dismissDialog(tag) }
        }
    }

    private fun close() {
        presenter.close()
        showDialog()
    }

    private fun showProgress(show: Boolean) {
        // The send button and the loading widgets are never visible together.
        root.findViewById<View>(R.id.sendBtn).visibleOrHidden(!show)
        root.findViewById<View>(R.id.loading).visibleOrHidden(show)
        root.findViewById<View>(R.id.loadingText).visibleOrHidden(show)
    }


    override fun onDestroy() {
        super.onDestroy()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }
}

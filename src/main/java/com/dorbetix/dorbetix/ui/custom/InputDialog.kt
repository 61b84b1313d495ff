/*
 * Shows a dialog that collects one line of text and is set up by an optional lambda run on
 * InputDialogOptions in onCreate. The action button passes non-blank input to the action callback
 * and otherwise shows an error; any typing clears the error. From onStart, DialogStatus items from
 * subscription drive isLoading, isFinished and isError. These hide the buttons, dismiss the dialog
 * or show failureText. Views are bound in onCreate, so options and status handling depend on it
 * running first.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.base.visibleOrHidden

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class InputDialog @JvmOverloads constructor(
    context: Context?,
    private val options: (InputDialogOptions.() -> Unit)? = null
) : BaseDialog(context) {
    override var layoutRes: Int = R.layout.dialog_input
    private lateinit var validatingGroup: Group
    internal lateinit var dialogInput: TextView
    private lateinit var dialogHint: TextView
    internal lateinit var dialogError: TextView
    private var emptyInput: String? = null
    private lateinit var actionButton: Button
    private lateinit var negativeButton: Button
    /**
     * Copied from the options in setDialogOptions and shown by isError; it stays null unless the
     * options lambda sets it.
     */
    private var failureText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(true)
        validatingGroup = findViewById(R.id.validatingGroup)
        dialogInput = findViewById(R.id.dialogInput)
        dialogHint = findViewById(R.id.dialogHint)
        actionButton = findViewById(com.dorbetix.carsharing.R.id.dialogAction)
        dialogError = findViewById(R.id.dialogError)
        negativeButton = findViewById(R.id.dialogNegative)
        // A fresh options object is built and the caller's lambda runs on it before it is applied;
        // with no lambda the layout's own texts and settings stay.
        options?.let {
            setDialogOptions(InputDialogOptions().apply { it.invoke(this) })
        }
        dialogInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            // Any edit clears a shown error. The watcher is added after the options are applied,
            // so setting initialInput does not fire it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                dialogError.text = ""
            }
        })
        // Asks for the soft keyboard with the dialog, and requestFocus below puts the cursor in
        // the input.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        loadingIndicator.callback = null
        dialogInput.requestFocus()
    }

    /**
     * BaseDialog applies its shared options first, then the input-specific views are filled; each
     * option left null keeps the layout's value.
     */
    private fun setDialogOptions(options: InputDialogOptions) {
        super.setDialogOptions(options)
        with(options) {
            hintText?.let { dialogHint.setText(it) }
            initialInput?.let { dialogInput.setText(it) }
            inputType?.let { dialogInput.inputType = it }
            inputTextWatcher?.let { dialogInput.addTextChangedListener(it) }
            failureText?.let { this@InputDialog.failureText = it }
            actionText?.let { actionButton.setText(it) }
            negativeText?.let { negativeButton.setText(it) }
            // The negative button is removed from the layout unless negativeText is non-empty.
            visibleOrGone(negativeButton, !options.negativeText.isNullOrEmpty())
            actionButton.setOnClickListener {
                // Input that is empty or only whitespace, such as three spaces, shows
                // options.emptyInput as the error instead of calling action; otherwise the
                // untrimmed text is passed on.
                if (!dialogInput.text.isNullOrBlank()) action?.invoke(dialogInput.text.toString())
                else dialogError.setText(this.emptyInput)
            }
            negativeButton.setOnClickListener {
                // Nothing here dismisses the dialog; that is left to the negative callback.
                negative?.invoke()
            }
        }
    }

    override var isLoading: Boolean = false
        set(value) {
            field = value
            // Both buttons are hidden while loading and shown again when it ends, so the input
            // cannot be submitted twice.
            visibleOrHidden(actionButton, !value)
            visibleOrHidden(negativeButton, !value)
        }

    // Only dismisses the dialog; the stored state is not updated.
    override var isFinished: Boolean = false
        set(value) {
            if (value) {
                dismiss()
            }
        }

    // Only shows the failure text; the stored state is not updated.
    override var isError: Boolean = false
        set(value) {
            if (value) {
                dialogError.setText(this.failureText)
                // Clearing loading brings the buttons back so the input can be edited and sent
                // again.
                isLoading = false
            }
        }

    override fun onStart() {
        super.onStart()
        // Status updates touch views, so they are observed on the main thread. The disposable goes
        // to disposable, which onStop disposes. With a null subscription the dialog ignores status.
        subscription?.observeOn(AndroidSchedulers.mainThread())?.subscribe(Consumer {
            // Null items are skipped, and statuses other than the three below are ignored.
            it?.let {
                when (it) {
                    DialogStatus.Loading -> {
                        isLoading = true

                        loadingIndicator.callback = object : LoadingIndicator.Callbacks {
                            override fun onLoadingFinished() {
                            }

                            override fun onErrorFinished() {
                            }

                        }
                    }
                    DialogStatus.Success -> {
                        // Success dismisses the dialog and also tells the loading indicator to
                        // finish.
                        isFinished = true
                        loadingIndicator.isFinished = true
                    }
                    DialogStatus.Error -> {
                        isError = true
                        loadingIndicator.isError = true
                    }
                    else -> {
                    }
                }
            }
        })?.also { disposable = it }
    }
}

/*
 * A dialog that shows the dialog_loading layout and dismisses itself once its loading indicator
 * reports that the loading or error state has finished; tapping outside also cancels it. Optional
 * settings arrive as a lambda, which onCreate applies to a new ActionDialogOptions before passing
 * it to BaseDialog.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.os.Bundle

import com.dorbetix.dorbetix.R

class LoadingDialog @JvmOverloads constructor(
    context: Context?,
    private val dialogOptions: (ActionDialogOptions.() -> Unit)? = null
) : BaseDialog(context) {
    override var layoutRes: Int = R.layout.dialog_loading

    override var isLoading: Boolean = true
        set(value) {
            field = value
            super.isLoading = value
        }

    override var isError: Boolean = false
        set(value) {
            field = value
            super.isError = value
            // Setting isError also sets isLoading to the same value, so both setters reach
            // BaseDialog.
            isLoading = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(true)

        dialogOptions?.let {
            val actionDialogOptions = ActionDialogOptions()
            it.invoke(actionDialogOptions)
            super.setDialogOptions(actionDialogOptions)
        }

        loadingIndicator.callback = (object : LoadingIndicator.Callbacks {
            override fun onLoadingFinished() {
                dismiss()
            }

            override fun onErrorFinished() {
                dismiss()
            }
        })
    }
}

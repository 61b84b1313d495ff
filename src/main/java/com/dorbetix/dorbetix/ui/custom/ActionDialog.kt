/*
 * Implements a dialog with a single action button on top of the shared dialog base. The caller
 * configures it through an options lambda that runs once in onCreate. The chosen click handler and
 * label are applied to the button, and the loading and error states toggle its visibility.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.visibleOrHidden

class ActionDialog @JvmOverloads constructor(
    context: Context?,
    private val dialogOptions: (ActionDialogOptions.() -> Unit)? = null) : BaseDialog(context) {

    private lateinit var actionButton: View

    override var layoutRes: Int = R.layout.dialog_action

    /**
     * Hides the button while loading, so there is no second tap mid-request; this needs onCreate
     * to have run first, since actionButton is lateinit.
     */
    override var isLoading = false
        set(value) {
            field = value
            super.isLoading = field
            actionButton.visibleOrHidden(!value)
        }

    /**
     * Setting an error also sets loading to the same value, which hides the button on error.
     * Touching outside then always cancels the dialog.
     */
    override var isError = false
        set(value) {
            field = value
            super.isError = field
            isLoading = field
            setCanceledOnTouchOutside(true)
        }

    var actionText: String? = null
    var actionButtonAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionButton = findViewById(com.dorbetix.carsharing.R.id.dialogAction)
        // The options start from defaults; a null lambda leaves action and text null, so the
        // existing properties stay unchanged.
        ActionDialogOptions().let { options ->
            dialogOptions?.invoke(options)
            setDialogOptions(options)
        }
    }

    private fun setDialogOptions(block: ActionDialogOptions) {
        super.setDialogOptions(block)

        block.action?.let {
            actionButtonAction = it
        }

        block.actionText?.let {
            actionText = it
        }

        actionButton.findViewById<TextView>(R.id.linkText).text = actionText

        // Dismisses after the action runs, even when no action was set.
        actionButton.setOnClickListener {
            actionButtonAction?.invoke()
            dismiss()
        }
    }
}

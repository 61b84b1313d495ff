/*
 * Adds an action button to BaseDialog: its text and click handler come from an ActionDialogOptions
 * lambda, and a click runs the action and then dismisses the dialog. The base class is built
 * without options, so this class applies its own once the base onCreate has bound the shared
 * views.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.os.Bundle
import android.widget.Button
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.visibleOrHidden

class BlockedDialog @JvmOverloads constructor(
    context: Context?,
    private val dialogOptions: (ActionDialogOptions.() -> Unit)? = null
) : BaseDialog(context) {

    override var layoutRes: Int = R.layout.dialog_blocked
    var actionText: String? = null
    var actionButtonAction: (() -> Unit)? = null
    private lateinit var actionButton:Button

    /**
     * BaseDialog's isError setter also reaches this setter, so the button hides both while loading
     * and on error.
     */
    override var isLoading = false
        set(value) {
            field = value
            super.isLoading = field
            visibleOrHidden(actionButton, !value)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionButton = findViewById(com.dorbetix.carsharing.R.id.dialogAction)
        dialogOptions?.let { val options = ActionDialogOptions()
                            it(options); setDialogOptions(options) }
    }

    private fun setDialogOptions(block: ActionDialogOptions) {
        super.setDialogOptions(block)

        block.apply {
            action?.let { this@BlockedDialog.actionButtonAction = it }
            actionText?.let { this@BlockedDialog.actionText = it }

            actionButton.text = this@BlockedDialog.actionText
            actionButton.setOnClickListener { actionButtonAction?.invoke(); dismiss() }
            // Outside taps stay off until a finish or error status turns them back on.
            setCanceledOnTouchOutside(false)
        }
    }

}

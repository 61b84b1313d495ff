/*
 * Shows an info dialog from dialog_info on top of BaseDialog, set up in onCreate from an optional
 * ActionDialogOptions builder. Once options are applied, both clicking the action button and
 * canceling run the option's action, then doOnFinish, then dismiss. Loading and error states hide
 * the action button through the isLoading setter.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.base.visibleOrHidden

open class InfoDialog @JvmOverloads constructor(
    context: Context?,
    private val dialogOptions: (ActionDialogOptions.() -> Unit)? = null
) : BaseDialog(context) {

    override var layoutRes: Int = R.layout.dialog_info

    override var isLoading: Boolean = false
        set(value) {
            field = value
            super.isLoading = value
            val button = findViewById<Button>(R.id.dialogAction)
            button.visibleOrHidden(!value)
        }

    override var isError: Boolean = false
        set(value) {
            field = value
            super.isError = value
            // Error forces loading on, so the action button is hidden in error state too; clearing
            // the error also clears loading.
            isLoading = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(true)
        // Cancel listener for the case with no options; setDialogOptions replaces it.
        setOnCancelListener {
            doOnFinish()
        }

        dialogOptions?.let {
            val options = ActionDialogOptions()
            it(options)
            setDialogOptions(options)
        }
    }

    private fun setDialogOptions(options: ActionDialogOptions){
        super.setDialogOptions(options)

        options.actionText?.let {
            val actionBtn = findViewById<Button>(R.id.dialogAction)
            actionBtn.text = it
        }

        setOnCancelListener {
            options.action?.let { it() }
            doOnFinish()
            dismiss()
        }

        findViewById<Button>(R.id.dialogAction).setOnClickListener{
            options.action?.let { it() }
            doOnFinish()
            dismiss()
        }

        // Without action text the button is set gone.
        findViewById<Button>(R.id.dialogAction)
            .visibleOrGone(!options.actionText.isNullOrEmpty())

        // Without a title, the message's top margin is zeroed.
        if(options.title == null) {
            val message = findViewById<TextView>(com.dorbetix.carsharing.R.id.dialogMessage)
            val lp = message.layoutParams as LinearLayout.LayoutParams
            lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin)
            message.layoutParams = lp
            message.invalidate()
        }
    }

}

/*
 * Keeps a confirmation dialog open when the user touches outside it, and gives its negative button
 * a listener that runs negativeAction.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.content.Context
import android.os.Bundle

import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialogOptions

/**
 * Confirmation dialog that is not dismissed by touches outside of it.
 */
internal class CancelRentalDialog(context: Context?, dialogOptions: ConfirmationDialogOptions.() -> Unit) :
    ConfirmationDialog(context, dialogOptions) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(false)
    }

    override fun setDialogOptions(block: ConfirmationDialogOptions) {
        super.setDialogOptions(block)
        // Set after super so this listener replaces any earlier one; it only invokes
        // negativeAction, if one is set.
        negativeButton.setOnClickListener { negativeAction?.invoke() }
    }
}

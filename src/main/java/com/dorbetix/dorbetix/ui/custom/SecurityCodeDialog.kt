/*
 * InfoDialog variant that only swaps its layout to dialog_cc and passes the dialog options through
 * unchanged.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import com.dorbetix.dorbetix.R

class SecurityCodeDialog @JvmOverloads constructor(
    context: Context?,
    dialogOptions: (ActionDialogOptions.() -> Unit)? = null
) : InfoDialog(context, dialogOptions) {

    override var layoutRes = R.layout.dialog_cc
}

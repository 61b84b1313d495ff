/*
 * A StandardDialog variant that uses the stacked layout and cannot be cancelled by touching
 * outside it. It applies its own options block once it has been created.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.os.Bundle
import androidx.annotation.LayoutRes
import com.dorbetix.dorbetix.R

class StackedDialog @JvmOverloads constructor(
  context: Context?, private val dialogOptions: (StandardDialogOptions.() -> Unit)? = null
) : StandardDialog(context) {

  override var layoutRes: Int = R.layout.dialog_stacked
    @LayoutRes get

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    positiveButton = findViewById(R.id.dialogPositive)
    negativeButton = findViewById(R.id.dialogNegative)

    setCanceledOnTouchOutside(false)

    // The options are kept here rather than passed to StandardDialog, so they are applied only
    // once, after outside-touch cancelling has been turned off.
    dialogOptions?.let {
      setDialogOptions(StandardDialogOptions().apply(it))
    }
  }
}

/*
 * A two-button dialog built on BaseDialog. Settings from a StandardDialogOptions block are copied
 * into its own fields and then wired onto the positive and negative buttons found in onCreate.
 * Loading hides both buttons. An error also switches to loading and lets an outside touch cancel
 * the dialog.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.os.Bundle
import android.widget.Button
import androidx.annotation.LayoutRes
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.base.visibleOrHidden

open class StandardDialog @JvmOverloads constructor(
  context: Context?, private val dialogOptions: (StandardDialogOptions.() -> Unit)? = null
) : BaseDialog(context) {

  override var layoutRes: Int = R.layout.dialog_standard
    @LayoutRes get

  /**
   * These are assigned in onCreate, and setDialogOptions and the isLoading and isError setters
   * touch them, so none of those may run earlier.
   */
  protected lateinit var positiveButton: Button
  protected lateinit var negativeButton: Button

  var negativeText: String? = null
  var positiveText: String? = null
  var hidePositive: Boolean = false

  override var isLoading: Boolean = false
    set(value) {
      field = value
      super.isLoading = field

      positiveButton.visibleOrHidden(!value)
      negativeButton.visibleOrHidden(!value)
    }

  override var isError: Boolean = false
    set(value) {
      field = value
      super.isError = field

      // Going through isLoading also hides both buttons, so an error state leaves no button to
      // press.
      isLoading = field
      setCanceledOnTouchOutside(true)
    }

  var positiveAction: (() -> Unit)? = null
  var negativeAction: (() -> Unit)? = null

  protected fun setDialogOptions(block: StandardDialogOptions) {
    super.setDialogOptions(block)

    // Only non-null values overwrite the fields, so values from an earlier call stay in place when
    // a later block omits them.
    block.negativeText?.let { negativeText = it }
    block.positiveText?.let { positiveText = it }
    block.positive?.let { positiveAction = it }
    block.negative?.let { negativeAction = it }
    block.hidePositive?.let { hidePositive = it }

    positiveText?.let { positiveButton.text = it }
    negativeText?.let { negativeButton.text = it }

    positiveButton.visibleOrGone(!hidePositive)

    positiveButton.setOnClickListener {
      positiveAction?.invoke()
      // The action runs first. An action that sets isLoading, or a non-null subscription,
      // therefore keeps the dialog open.
      if (!isLoading.or(subscription != null)) {
        this.dismiss()
      }
    }
    negativeButton.setOnClickListener {
      negativeAction?.invoke()
      // The negative button always dismisses after its action.
      this.dismiss()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    positiveButton = findViewById(R.id.dialogPositive)
    negativeButton = findViewById(R.id.dialogNegative)

    // If options were passed in to execute later
    dialogOptions?.let {
      setDialogOptions(StandardDialogOptions().apply(it))
    }
  }

}

package com.dorbetix.dorbetix.ui.custom

/**
 * Null fields mean "keep the dialog's current value" when these options are applied.
 */
open class StandardDialogOptions(
  var negative: (() -> Unit)? = null,
  var positive: (() -> Unit)? = null,
  var positiveText: String? = null,
  var negativeText: String? = null,
  var hidePositive: Boolean? = null
) : BaseDialogOptions()

package com.dorbetix.dorbetix.ui.custom

import android.text.TextWatcher

/**
 * All fields default to null and are mutable, so callers set only the options they need, even
 * after construction.
 */
data class InputDialogOptions(
    /**
     * Callback to be invoked when the positive action is triggered
     */
    var action: ((String) -> Unit)? = null,

    /**
     * The text to use as a label for the positive action
     */
    var actionText: String? = null,
    var negative: (() -> Unit)? = null,

    /**
     * The text to use as a label for the negative action
     */
    var negativeText: String? = null,

    /**
     * Text to show if something goes wrong
     */
    var failureText: String? = null,

    /**
     * Text to show if input is missing
     */
    var emptyInput: String? = null,

    /**
     * Default value for input
     */
    var initialInput: String? = null,

    /**
     * Input type, e.g. TYPE_TEXT_VARIATION_PASSWORD
     */
    var inputType: Int? = null,

    /**
     * Hint to show in input
     */
    var hintText: String? = null,

    var inputTextWatcher: TextWatcher? = null
) : BaseDialogOptions()

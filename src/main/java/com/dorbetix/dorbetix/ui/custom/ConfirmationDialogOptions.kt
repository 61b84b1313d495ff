package com.dorbetix.dorbetix.ui.custom

/**
 * Texts, icons and callbacks for the success and error outcomes.
 */
data class ConfirmationDialogOptions(
    var successText: String? = null,
    var successIcon: Int? = null,
    var errorText: String? = null,
    var errorIcon: Int? = null,

    var doOnSuccess: (() -> Unit)? = null,
    var doOnError: (() -> Unit)? = null,

    var isConfirmationButtonVisible: Boolean? = true

): StandardDialogOptions()

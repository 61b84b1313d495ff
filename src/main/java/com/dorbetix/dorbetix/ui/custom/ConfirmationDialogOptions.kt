/*
 * Holds optional success and error texts, icon ids and callbacks, plus a confirmation-button flag,
 * on top of StandardDialogOptions; each field is a nullable var with a default, so callers set
 * only what they need.
 */
package com.dorbetix.dorbetix.ui.custom

data class ConfirmationDialogOptions(
    var successText: String? = null,
    var successIcon: Int? = null,
    var errorText: String? = null,
    var errorIcon: Int? = null,

    var doOnSuccess: (() -> Unit)? = null,
    var doOnError: (() -> Unit)? = null,

    var isConfirmationButtonVisible: Boolean? = true

): StandardDialogOptions() {

    /**
     * Each var already compiles to a JVM setter with this signature, so each explicit setter gets
     * its own JVM name to avoid the clash.
     */
    @JvmName("successTextOption")
    fun setSuccessText(successText: String?) {
        this.successText = successText
    }

    @JvmName("successIconOption")
    fun setSuccessIcon(successIcon: Int?) {
        this.successIcon = successIcon
    }

    @JvmName("errorTextOption")
    fun setErrorText(errorText: String?) {
        this.errorText = errorText
    }

    @JvmName("errorIconOption")
    fun setErrorIcon(errorIcon: Int?) {
        this.errorIcon = errorIcon
    }

    @JvmName("doOnSuccessOption")
    fun setDoOnSuccess(doOnSuccess: (() -> Unit)?) {
        this.doOnSuccess = doOnSuccess
    }

    @JvmName("doOnErrorOption")
    fun setDoOnError(doOnError: (() -> Unit)?) {
        this.doOnError = doOnError
    }
}

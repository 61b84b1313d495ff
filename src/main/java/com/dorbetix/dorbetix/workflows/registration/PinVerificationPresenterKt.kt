@file:JvmName("PinVerificationPresenterKt")

package com.dorbetix.dorbetix.workflows.registration

/**
 * Analytics screen names used instead of the PIN_VERIFY name for the error state and the
 * edit-phone dialog.
 */
const val PIN_VERIFY_ERROR_SCREEN = "00-h3-code-error"

const val EDIT_PHONE_NUMBER_SCREEN = "00-h4-edit phone-number"

@file:JvmName("AccountCreationViewKt")

package com.dorbetix.dorbetix.ui.registration

/**
 * Dialog tag strings shared across the registration classes in this package.
 */
const val CANCEL: String = "cancel"
const val DUPLICATE_EMAIL: String = "duplicate email"
const val PHONE_ERROR_DIALOG = "phone_error_dialog"

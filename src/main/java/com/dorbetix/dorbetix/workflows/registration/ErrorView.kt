/*
 * Immutable error state: email and phone flags, optional string-resource label and message.
 */
package com.dorbetix.dorbetix.workflows.registration

import androidx.annotation.StringRes

data class ErrorView(
    val emailError: Boolean = false,
    val phoneError: Boolean = false,
    @StringRes
    val errorLabel: Int? = null,
    val message: String? = null
)

/*
 * Mutable password-rule flags, all false by default until a check sets them.
 */
package com.dorbetix.dorbetix.workflows.registration

data class PasswordValidationCheckList(
    var isValidLength: Boolean = false,
    var hasUpperCase: Boolean = false,
    var hasLowerCase: Boolean = false,
    var hasNumeric: Boolean = false,
    var hasSpecialChar: Boolean = false
)

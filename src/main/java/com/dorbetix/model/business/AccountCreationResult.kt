/*
 * Pairs an account creation status with a message that defaults to empty.
 */
package com.dorbetix.model.business

data class AccountCreationResult(
    val status: AccountCreationStatus,
    val message: String = ""
)

/*
 * Groups a user's name, email, password and phone as plain strings.
 */
package com.dorbetix.model.business

data class UserAccount(
    val first: String,
    val last: String,
    val email: String,
    val password: String,
    val phone: String
)

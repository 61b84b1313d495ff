/*
 * Holds a profile's name, email and phone, plus optional card type, home and work.
 */
package com.dorbetix.model.business

data class AccountProfile(
    val name: String,
    val email: String,
    val phone: String,
    val cardType: CardType? = null,
    val home: String? = null,
    val work: String? = null
)

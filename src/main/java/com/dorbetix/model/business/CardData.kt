/*
 * Carries a payment card's number, expiry month and year, CVC, and billing name and address as
 * plain values.
 */
package com.dorbetix.model.business

data class CardData(
        val cardNumber: String,
        val cardExpMonth: Int,
        val cardExpYear: Int,
        val cardCvc: String,
        val name: String,
        val address1: String,
        val address2: String,
        val city: String,
        val state: String,
        val zip: String
)

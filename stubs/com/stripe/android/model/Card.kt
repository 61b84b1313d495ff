// Stand-in for the Stripe Android SDK's card model (see Stripe.kt): local validation only.
package com.stripe.android.model

import java.util.Calendar

class Card @JvmOverloads constructor(
        val number: String?,
        val expMonth: Int?,
        val expYear: Int?,
        val cvc: String?,
        val name: String? = null,
        val addressLine1: String? = null,
        val addressLine2: String? = null,
        val addressCity: String? = null,
        val addressState: String? = null,
        val addressZip: String? = null,
        val addressCountry: String? = null,
        val currency: String? = null
) {
    private val digits get() = number.orEmpty().filter { it.isDigit() }

    fun validateCard(): Boolean = validateNumber() && validateExpiryDate() && validateCVC()

    /** 13 to 19 digits that pass the Luhn check. */
    fun validateNumber(): Boolean {
        val d = digits
        // Any length from 13 to 19 passes, whatever the leading digits. Stripe's Card also
        // requires the length of the number's brand, such as 15 for American Express and 16 for
        // Visa.
        if (d.length !in 13..19 || d.length != number.orEmpty().count { !it.isWhitespace() && it != '-' }) return false
        val sum = d.reversed().mapIndexed { i, c ->
            val n = c - '0'
            if (i % 2 == 1) (n * 2).let { if (it > 9) it - 9 else it } else n
        }.sum()
        return sum % 10 == 0
    }

    /** A month 1..12 of this month or later. */
    fun validateExpiryDate(): Boolean {
        val month = expMonth ?: return false
        val year = (expYear ?: return false).let { if (it < 100) it + 2000 else it }
        if (month !in 1..12) return false
        val now = Calendar.getInstance()
        val thisYear = now.get(Calendar.YEAR)
        return year > thisYear || (year == thisYear && month >= now.get(Calendar.MONTH) + 1)
    }

    /** 3 digits, or 4 for American Express (numbers starting 34 or 37). */
    fun validateCVC(): Boolean {
        val c = cvc?.trim() ?: return false
        if (!c.all { it.isDigit() }) return false
        val amex = digits.startsWith("34") || digits.startsWith("37")
        return if (amex) c.length == 4 else c.length == 3 || (digits.isEmpty() && c.length == 4)
    }
}

/*
 * Holds a postal address, renders it as one line or as several lines, and checks that the required
 * parts are filled in.
 */
package com.dorbetix.model.services.system

data class MailingAddress(
    val line1: String,
    val line2: String,
    val city: String,
    val state: String,
    val zip: String
) {
    override fun toString(): String {
        return "$line1 $line2, $city $state, $zip"
    }

    val text: String
        get() = buildString {
            append(line1)
            // A blank line2 is skipped, so no empty line sits between line1 and the city line.
            append(if (line2.isNotBlank()) "\n$line2" else "")
            append("\n$city, $state $zip")
        }

    fun isValid(): Boolean {
        // line2 is left out here, so it may be blank.
        return listOf(line1, city, state, zip).all { it.isNotBlank() }
    }
}

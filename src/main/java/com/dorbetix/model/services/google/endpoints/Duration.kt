/*
 * Pairs a duration's display text with its integer value, defaulting to empty and zero.
 */
package com.dorbetix.model.services.google.endpoints

data class Duration(
    var text: String = "",
    var value: Int = 0
)

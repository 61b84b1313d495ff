/*
 * Holds a PIN check result whose try counts arrive as strings and are parsed on each read.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class PinResponse(
    val currentNumberOfPinInvalidTries: String,
    val maximumNumberOfPinInvalidTries: String,
    val maximumPinTriesResetDuration: String,
    val pinValid: Boolean
) {
    /**
     * toInt throws NumberFormatException when the count string is not an integer.
     */
    val tries get() = currentNumberOfPinInvalidTries.toInt()
    val maxTries get() = maximumNumberOfPinInvalidTries.toInt()
}

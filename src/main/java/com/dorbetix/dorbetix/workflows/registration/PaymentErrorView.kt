/*
 * Tracks validation results for card, name, expiry and cvc, where null means a field has not been
 * checked yet.
 */
package com.dorbetix.dorbetix.workflows.registration

data class PaymentErrorView(
    var cardCheck: Boolean? = null,
    var nameCheck: Boolean? = null,
    var expiryCheck: Boolean? = null,
    var cvcCheck: Boolean? = null
){

    fun isValid(): Boolean{
        // Null counts as failing, so every check must be explicitly true.
        return values().all { it == true }
    }

    fun values() = listOf(cvcCheck, cardCheck, expiryCheck, nameCheck)

    /**
     * Fills only unchecked fields and keeps results that are already set.
     */
    fun setDefault(default: Boolean = false){
        if(cardCheck == null) cardCheck = default
        if(nameCheck == null) nameCheck = default
        if(expiryCheck == null) expiryCheck = default
        if(cvcCheck == null) cvcCheck = default
    }
}

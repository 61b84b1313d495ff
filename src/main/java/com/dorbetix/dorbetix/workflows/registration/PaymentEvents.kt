/*
 * Callback interface where only onPaymentVerified must be implemented; the other callbacks do
 * nothing by default.
 */
package com.dorbetix.dorbetix.workflows.registration

interface PaymentEvents{

    fun onPaymentVerified()

    fun onPromoClicked(){

    }

    fun onPaymentClosed(){

    }

    fun saveAndExit(){

    }
}

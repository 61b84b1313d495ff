/*
 * Callbacks the receipt view sends up for back and email taps.
 */
package com.dorbetix.dorbetix.workflows.profile

interface ReceiptViewCallbacks {
    fun onBackArrowPressed()
    fun onReceiptEmailRequested()
}

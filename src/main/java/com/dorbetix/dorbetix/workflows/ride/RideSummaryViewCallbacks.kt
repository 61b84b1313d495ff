/*
 * Screen callbacks that RideSummaryPresenter implements for receipt and close taps.
 */
package com.dorbetix.dorbetix.workflows.ride

interface RideSummaryViewCallbacks {
    fun onReceiptClickCallback()
    fun onCloseButton()
}

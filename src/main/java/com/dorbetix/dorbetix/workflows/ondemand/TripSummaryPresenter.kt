/*
 * Exposes the receipt for one finished rental and forwards receipt taps with its id.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.business.CustomerModel
import com.dorbetix.dorbetix.base.BasePresenter

import io.reactivex.Single

class TripSummaryPresenter(
    private val customerModel: CustomerModel,
    handler: TripSummaryEvents,
    private val rentalId: String
) : BasePresenter<TripSummaryEvents>(handler) {

    /**
     * defer runs toInt and the request on each subscription, so a non-numeric id arrives as an
     * error.
     */
    val getReceipt = Single.defer { customerModel.getDriveReceipt(rentalId.toInt()) }

    fun onReceiptClicked() {
        handler.onReceiptClicked(rentalId)
    }

}

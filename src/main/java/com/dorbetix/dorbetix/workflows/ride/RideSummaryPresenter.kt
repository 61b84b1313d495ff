/*
 * Handles the ride summary screen's taps: a receipt tap hands the trip id to the handler and logs
 * it as the charge id, while closing only logs analytics.
 */
package com.dorbetix.dorbetix.workflows.ride

import com.dorbetix.model.business.Trip
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.dorbetix.base.BasePresenter

class RideSummaryPresenter(val trip: Trip.Finished,
                           private val analyticsModel: AnalyticsModel,
                           handler: Events
): BasePresenter<RideSummaryPresenter.Events>(handler), RideSummaryViewCallbacks {
    
    override fun onReceiptClickCallback() {
        handler.onReceiptClick(trip.id)
        analyticsModel.onClick("03-j-ride-summary", "receipt_details", "button", "charge_id" to trip.id)
    }
    
    override fun onCloseButton() {
        // No handler call here; closing only produces an analytics event.
        analyticsModel.onClick("03-j-ride-summary", "x_to_close")
    }
    
    interface Events {
        fun onReceiptClick(id: String)
    }
}

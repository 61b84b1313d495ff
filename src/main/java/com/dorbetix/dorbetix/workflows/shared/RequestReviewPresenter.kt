/*
 * Forwards the two review-prompt choices to the handler, each with the rentalId that callers set
 * beforehand; rentalId defaults to an empty string.
 */
package com.dorbetix.dorbetix.workflows.shared

import com.dorbetix.dorbetix.base.BasePresenter

class RequestReviewPresenter(handler: Events): BasePresenter<RequestReviewPresenter.Events>(handler) {

    interface Events {
        fun onMaybeLater(rentalId: String = "")
        fun onReviewApp(rentalId: String = "")
    }

    var rentalId: String = ""

    fun onMaybeLater() {
        handler.onMaybeLater(rentalId)
    }
    fun onReviewApp() {
        handler.onReviewApp(rentalId)
    }
}

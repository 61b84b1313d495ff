/*
 * Inflates the summary layout and wires the close, invite and receipt buttons to the back handler
 * and the presenter. On attach, it subscribes to the receipt stream to fill in the total, and it
 * logs errors once retries are used up.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.ui.custom.LinkButton
import com.dorbetix.dorbetix.workflows.ondemand.TripSummaryEvents
import com.dorbetix.dorbetix.workflows.ondemand.TripSummaryPresenter

import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * TripSummaryView shows the total amount of a finished drive and lets the user
 * invite others or open the receipt details.
 */
class TripSummaryView : BaseView<TripSummaryPresenter>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        return inflater.inflate(R.layout.view_drive_trip_summary, container, false).apply {
            findViewById<ImageView>(R.id.cancel).setOnClickListener { handleBack() }

            findViewById<Button>(R.id.invite).setOnClickListener {
                presenter.handler.onInviteClicked()
            }

            findViewById<LinkButton>(R.id.details).setOnClickListener {
                presenter.onReceiptClicked()
            }
        }
    }

    override fun onAttach(view: View) {
        // The receipt subscription is registered before the base class handles attach.
        subscriptions()
        super.onAttach(view)
    }

    private fun subscriptions() {
        addDisposables(presenter.getReceipt
                .observeOn(AndroidSchedulers.mainThread())
                .retry(3)
                .subscribe({
                    // A trailing minus is dropped and a dollar sign added: "12.50-" shows as
                    // "$12.50". A null amount, a null total or no view leaves the text unchanged.
                    it.paymentAmounts?.total?.removeSuffix("-")?.let { total ->
                        view?.findViewById<TextView>(R.id.totalAmount)?.text = "$" + total
                    }
                }, {
                    it.log("Couldn't get drive receipt")
                }))
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
    }

}

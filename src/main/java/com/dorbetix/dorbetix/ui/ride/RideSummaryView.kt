/*
 * Shows the finished trip's fare and wires three buttons: cancel steps back and then tells the
 * presenter, receipt goes to the presenter's receipt callback, and invite only shows a short
 * toast.
 */
package com.dorbetix.dorbetix.ui.ride

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.ui.custom.LinkButton
import com.dorbetix.dorbetix.workflows.ride.RideSummaryPresenter

class RideSummaryView() : BaseView<RideSummaryPresenter>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_ride_summary, container, false)

        view.findViewById<TextView>(R.id.price).text = presenter.trip.fare

        // handleBack runs first and onCloseButton second, so the presenter hears of the close
        // after the view has already handled back.
        view.findViewById<ImageView>(R.id.cancel).setOnClickListener {
            handleBack()
            presenter.onCloseButton()
        }

        view.findViewById<Button>(R.id.invite).setOnClickListener {
            tempToast()
        }

        view.findViewById<LinkButton>(R.id.receipt).setOnClickListener {
            presenter.onReceiptClickCallback()
        }

        return view
    }

    private fun tempToast() {
        Toast.makeText(activity, "Not implemented yet", Toast.LENGTH_SHORT).show()
    }
}

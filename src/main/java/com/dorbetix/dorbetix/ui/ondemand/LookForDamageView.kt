/*
 * Asks the user to check the car for damage before continuing, and shows the car card without its
 * address. The back, help, looks-good and report-issues buttons forward a click to the presenter,
 * to its handler or to the damage insurance link. Every car emitted by presenter.car redraws the
 * card.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import android.os.Bundle

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.openLink
import com.dorbetix.dorbetix.ui.custom.CarDetailsBig
import com.dorbetix.dorbetix.workflows.ondemand.LookForDamageEvents
import com.dorbetix.dorbetix.workflows.ondemand.LookForDamagePresenter

class LookForDamageView : BaseView<LookForDamagePresenter>() {
    private lateinit var modelImage: CarDetailsBig

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val v = inflater.inflate(R.layout.view_look_for_damage, container, false)

        v.findViewById<ImageView>(R.id.btnBack).setOnClickListener { presenter.handleBack() }
        v.findViewById<ImageView>(R.id.btnHelp).setOnClickListener {
            activity?.openLink(R.string.damage_link_insurance) }
        v.findViewById<Button>(R.id.looksGoodBtn).setOnClickListener { presenter.onLooksGood() }
        v.findViewById<Button>(R.id.reportIssuesBtn).setOnClickListener {
            // A damage report goes to the presenter's handler rather than to the presenter itself.
            presenter.handler.onDamageFound()
        }
        modelImage = v.findViewById(R.id.carModel)

        addDisposable(presenter.car.subscribe { car ->
            loadImage(car)
        })
        return v
    }

    private fun loadImage(car: DriveCar) {
        modelImage.setDetails(car, showAddress = false)
    }

    /**
     * System back is handed to the presenter, and its result tells the host whether the event was
     * consumed.
     */
    override fun handleBack(): Boolean {
        return presenter.handleBack()
    }
}

/*
 * Lists radio stations in a vertical list with dividers and sends the user's pick to the
 * presenter. onCreateView builds the adapter, seeds its starting item from the presenter's current
 * station and wires the buttons. onAttach then loads the stations and passes them to that adapter,
 * so it depends on onCreateView having run first.
 */
package com.dorbetix.dorbetix.ui.ride

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.workflows.ride.RadioAdapter
import com.dorbetix.dorbetix.workflows.ride.RadioPresenter

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.view_radio.view.*

class RadioView : BaseView<RadioPresenter>() {

    // Set in onCreateView. Reading it earlier, from onAttach or the button handler, throws.
    private lateinit var adapter: RadioAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {

        val view = inflater.inflate(R.layout.view_radio, container, false)

        adapter = RadioAdapter(view.recycler)

        view.recycler.layoutManager = LinearLayoutManager(view.context)
        view.recycler.adapter = adapter
        view.recycler.addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))

        view.close.setOnClickListener { handleBack() }
        // The selection is read when the button is clicked, not when the listener is set.
        view.setStation.setOnClickListener { presenter.setStation(adapter.selectedItem) }

        // Set before any items arrive from onAttach.
        adapter.initialItem = presenter.radioStation

        return view
    }

    override fun onAttach(view: View) {

        val getStationsSub = presenter.getRadioStations()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                { adapter.items = it },
                { it.log(this::class.simpleName ?: "Anonymous") }
        )

        addDisposable(getStationsSub)

    }

}

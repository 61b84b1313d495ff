/*
 * Shows cars in a vertical list with dividers, a close button and a filter button, and connects
 * them to DriveAltPresenter. onCreateView builds the adapter and wires the clicks. onAttach then
 * subscribes to the adapter's click stream and to the presenter's car and filter streams, so
 * onCreateView must already have set the lateinit adapter and filter. Car and filter updates are
 * moved to the Android main thread before they touch the views.
 */
package com.dorbetix.dorbetix.ui.main.drivealt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.ui.custom.FilterButton
import com.dorbetix.dorbetix.workflows.main.DriveAltEvents
import com.dorbetix.dorbetix.workflows.main.DriveAltPresenter
import io.reactivex.android.schedulers.AndroidSchedulers

class DriveAltView : BaseView<DriveAltPresenter>() {

    private lateinit var adapter: DriveAdapter
    private lateinit var filter: FilterButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_drive_list, container, false)
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        // The adapter gets the hold button text and the presenter's models up front. The car data
        // itself arrives later through init.
        adapter = DriveAdapter(view.context, recycler, presenter.holdButtonText(), presenter.driveModel,
                presenter.locationModel, presenter.vehicleTypeDatastore)
        recycler.layoutManager = LinearLayoutManager(view.context)
        recycler.adapter = adapter

        recycler.addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))
        view.findViewById<ImageView>(R.id.close).setOnClickListener { presenter.handler.onDriveAltDismiss() }

        filter = view.findViewById(R.id.filter)
        filter.setOnClickListener { presenter.onFilterClicked() }
        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        addDisposables(
                adapter.carClicks.subscribe {
                    // Each click arrives as a pair of car and Button. Item and Info both go to
                    // onCarClicked, with Info passing true as the extra argument. Hold goes to
                    // onHold, and any other button is ignored.
                    when (it.second) {
                        Button.Item -> presenter.onCarClicked(it.first)
                        Button.Info -> presenter.onCarClicked(it.first, true)
                        Button.Hold -> presenter.onHold(it.first)
                        else -> {}
                    }
                },

                presenter.getCars
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // Each emission hands the adapter a full set of location, selection,
                            // pricing and cars.
                            adapter.init(it.location, it.selected, it.pricing, it.cars)
                        },
                presenter.activeFilters
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            filter.setFilters(it.amount)
                        }
        )
    }
}

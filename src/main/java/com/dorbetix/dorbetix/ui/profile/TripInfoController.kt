/*
 * Hosts one tab of the trip history. It inflates view_trip_history, wires a TripAdapter keyed by
 * the tab index, and asks the presenter for the next page as the list scrolls. The tab with index
 * UPCOMING also shows the scheduling controls and extra info, and taps on those controls go to
 * presenter.handler.scheduleRide(). toggleEmptyHistory does nothing while no view exists.
 */
package com.dorbetix.dorbetix.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bluelinelabs.conductor.RestoreViewOnCreateController
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.workflows.profile.MyTripsPresenter

private const val UPCOMING = 1

private const val PRE_FETCH_COUNT = 5

/**
 * The empty constructor leaves position at 0; the secondary constructor sets both the tab index
 * and the presenter.
 */
class TripInfoController() : RestoreViewOnCreateController() {
    private var position = 0

    lateinit var presenter: MyTripsPresenter
    lateinit var adapter: TripAdapter

    constructor(presenter: MyTripsPresenter, position: Int) : this() {
        this.position = position
        this.presenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_trip_history, container, false)
        view.findViewById<TextView>(R.id.additionalInfo).visibleOrGone(position == UPCOMING)
        view.findViewById<Group>(R.id.scheduleGroup).visibleOrGone(position == UPCOMING)

        // The tab index doubles as the adapter's currentView, so the upcoming tab (1) gets
        // rounded-up costs and the est label.
        adapter = TripAdapter(position)
        view.findViewById<RecyclerView>(R.id.tripList).layoutManager = LinearLayoutManager(view.context)
        view.findViewById<RecyclerView>(R.id.tripList).adapter = adapter
        view.findViewById<RecyclerView>(R.id.tripList).addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))
        // The listener receives the LinearLayoutManager assigned just above, so the cast holds
        // here; its callback asks the presenter for the next page.
        view.findViewById<RecyclerView>(R.id.tripList).addOnScrollListener(PaginationScrollListener(view.findViewById<RecyclerView>(R.id.tripList).layoutManager as LinearLayoutManager, { presenter.loadNextPage() }))

        view.findViewById<TextView>(R.id.schedule).setOnClickListener { presenter.handler.scheduleRide() }
        view.findViewById<ImageView>(R.id.plusImg).setOnClickListener { presenter.handler.scheduleRide() }

        return view
    }

    /**
     * Null-checked view access makes this a no-op before onCreateView or after the view is
     * destroyed; additionalInfo follows show on every tab, not only the upcoming one.
     */
    fun toggleEmptyHistory(show: Boolean, message: String) {
        view?.findViewById<TextView>(R.id.emptyTrip)?.visibleOrGone(show)
        view?.findViewById<TextView>(R.id.emptyTrip)?.text = message
        view?.findViewById<TextView>(R.id.additionalInfo)?.visibleOrGone(show)
    }
}

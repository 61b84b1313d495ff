/*
 * Shows the user's trips as two tabbed pages in a ViewPager, completed trips at position 0 and
 * upcoming at position 1, each page a TripInfoController recorded in controllerMap. On each attach
 * it subscribes to the presenter's streams on the main thread. These streams fill each page's
 * adapter, switch its empty message and hide the loading indicator. After a page receives a list,
 * the view (re)subscribes to that adapter's click stream and forwards clicks to the presenter's
 * handler. Only those two click subscriptions are disposed in onDetach.
 */
package com.dorbetix.dorbetix.ui.profile

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.ui.custom.LoadingIndicator
import com.dorbetix.dorbetix.workflows.profile.MyTripsPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Page count for the pager. getPageTitle has titles only for positions 0 and 1, so a larger count
 * would make it throw.
 */
private const val VIEW_COUNT = 2

class MyTripsView : BaseView<MyTripsPresenter>() {
    private lateinit var root: View

    private var completedDisposable: Disposable? = null
    private var scheduleTripDisposable: Disposable? = null

    /**
     * Keyed by pager position. Every presenter update reaches a page through this map with
     * null-safe calls, so an update that arrives before a page's controller is recorded is
     * skipped.
     */
    val controllerMap: MutableMap<Int, TripInfoController> = mutableMapOf()

    /**
     * The lazy instance is kept on this controller, so a repeated onCreateView reuses the same
     * adapter and its routers.
     */
    private val adapter by lazy {
        object : RouterPagerAdapter(this) {
            override fun configureRouter(router: Router, position: Int) {
                // A router that already has a root keeps it, and its root is recorded in
                // controllerMap. A controller is created only for an empty router.
                if (!router.hasRootController()) {
                    val controller = TripInfoController(presenter, position)
                    router.setRoot(RouterTransaction.with(controller))
                    controllerMap[position] = controller
                } else {
                    (router.backstack.firstOrNull()?.controller() as? TripInfoController)?.let {
                        controllerMap[position] = it
                    }
                }
            }

            override fun getCount() = VIEW_COUNT

            override fun getPageTitle(position: Int): CharSequence? {
                return when (position) {
                    0 -> getString(R.string.my_trip_complete)
                    1 -> getString(R.string.my_trip_upcoming)
                    else -> throw IllegalArgumentException()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_my_trip, container, false)

        root.findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            handleBack()
        }

        // Stays visible until the first history list arrives or new trips are inserted.
        root.findViewById<LoadingIndicator>(R.id.loading).visible()

        root.findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // The tab labels come from the adapter's getPageTitle.
        root.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(root.findViewById(R.id.viewPager))

        root.findViewById<TabLayout>(R.id.tabLayout).apply {
            styleTabLayout(this)
        }

        return root
    }

    private fun styleTabLayout(tabLayout: TabLayout) {
        // The cast assumes the TabLayout's first child is the LinearLayout holding the tab views
        // and throws ClassCastException otherwise.
        val slidingTab = tabLayout.getChildAt(0) as LinearLayout

        slidingTab.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        val context = slidingTab.context

        val res = context.resources

        val width = res.getDimensionPixelOffset(R.dimen.tab_divider_width)
        val height = res.getDimensionPixelOffset(R.dimen.hairline)

        val drawable = GradientDrawable()
        drawable.setColor(ContextCompat.getColor(tabLayout.context, R.color.primary_gray))
        // This drawable is drawn between neighbouring tabs only, because of SHOW_DIVIDER_MIDDLE,
        // and its size sets the divider's width and height.
        drawable.setSize(width, height)

        slidingTab.dividerPadding = res.getDimensionPixelSize(R.dimen.margin)
        slidingTab.dividerDrawable = drawable
    }

    override fun onAttach(view: View) {
        subscriptions()

        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        // The presenter-stream subscriptions are passed to addDisposables, not held here.
        scheduleTripDisposable?.dispose()
        completedDisposable?.dispose()
    }

    private fun subscriptions() {
        addDisposables(
                presenter.showHistory
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { list ->
                            controllerMap[0]?.adapter?.dataSet = list.toMutableList()
                            controllerMap[0]?.adapter?.notifyDataSetChanged()

                            controllerMap[0]?.toggleEmptyHistory(list.isEmpty(),
                                    getString(R.string.my_trip_no_drive))

                            // The flag is set before the indicator is hidden.
                            root.findViewById<LoadingIndicator>(R.id.loading).isFinished = true
                            root.findViewById<LoadingIndicator>(R.id.loading).gone()
                            // Each history list restarts the click subscription, so it always
                            // listens to the current adapter's clickListener.
                            observeCompletedClicks()
                        },

                presenter.showUpcoming
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { list ->
                            controllerMap[1]?.adapter?.dataSet = list.toMutableList()
                            controllerMap[1]?.adapter?.notifyDataSetChanged()
                            controllerMap[1]?.toggleEmptyHistory(list.isEmpty(),
                                    getString(R.string.my_trip_ride_message))

                            observeScheduleTripClicks()
                        },

                presenter.showProgress
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { showProgress ->
                            val adapterSize = controllerMap[0]?.adapter?.dataSet?.size

                            if (adapterSize != null && adapterSize > 1) {
                                controllerMap[0]?.adapter?.showProgress = showProgress
                                controllerMap[0]?.adapter?.notifyItemChanged(adapterSize - 1)
                            }
                        },

                presenter.addNewTrip
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { list ->
                            controllerMap[0]?.adapter?.dataSet?.addAll(0, list)
                            controllerMap[0]?.adapter?.notifyItemRangeInserted(0, list.size)
                            root.findViewById<LoadingIndicator>(R.id.loading).gone()
                        })

    }

    private fun observeCompletedClicks() {
        // Disposing first keeps repeated lists from stacking click handlers on the same or an
        // older adapter.
        completedDisposable?.dispose()

        completedDisposable = controllerMap[0]?.adapter
                ?.clickListener?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { data ->
                    presenter.handler.onReceiptClicked(data.tripId, data.type == "drive")
                }
    }

    private fun observeScheduleTripClicks() {
        scheduleTripDisposable?.dispose()

        scheduleTripDisposable = controllerMap[1]?.adapter
                ?.clickListener?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { data ->
                    data.scheduleRide?.let {
                        presenter.handler.onScheduleRideClick(it)
                    }

                    data.scheduledRental?.let {
                        presenter.handler.onScheduledRentalClick(it)
                    }
                }
    }
}

/*
 * Loads a customer's trip history one page at a time, along with their upcoming rides and rentals,
 * and publishes each through subjects for a view to observe. Construction requests the first page,
 * which sets the total page count, and also requests the upcoming schedule. loadNextPage then adds
 * each later page to the shared tripHistory list, sorts it newest first and emits it again.
 * currentPage, totalPage and isLoading decide whether another page may be requested, and onAttach
 * separately streams trips that are newly added.
 */
package com.dorbetix.dorbetix.workflows.profile

import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.TripHistoryData
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

private const val PAGE_SIZE = 25
private const val PAGE_START = 1

class MyTripsPresenter(
        handler: MyTripsEvents,
        private val customerModel: CustomerModel
) : BasePresenter<MyTripsEvents>(handler) {

    /** Trip history data sets. */
    var showHistory = BehaviorSubject.create<List<TripHistoryData>>()
    /**
     * Holds the last combined list of scheduled rides followed by scheduled rentals, and replays
     * it to observers that subscribe late.
     */
    var showUpcoming = BehaviorSubject.create<List<TripHistoryData>>()

    /** Progress emitter. */
    var showProgress = PublishSubject.create<Boolean>()

    /** New trips to add to the history. */
    var addNewTrip = BehaviorSubject.create<List<TripHistoryData>>()

    /** The amount of trips made by this customer */
    var driveCount = 0

    /** Total number of pages. */
    var totalPage = 1

    /** Current page. */
    var currentPage = 1

    /** Local list of trip history. */
    var tripHistory = mutableListOf<TripHistoryData>()

    /** Trip history is loading. */
    var isLoading = false

    init {
        addDisposable(
                customerModel
                        .getMyTrips(PAGE_SIZE, currentPage)
                        .subscribe(
                                {
                                    // dataCount is the total number of trips across all pages, so
                                    // 51 trips give (51 + 24) / 25 = 3 pages, and 0 trips give 0
                                    // pages, which makes isLastPage true at once.
                                    driveCount = it.first.dataCount
                                    // Round up so a partially filled last page is still loaded
                                    totalPage = (driveCount + PAGE_SIZE - 1) / PAGE_SIZE
                                    currentPage = it.first.currentPage
                                    // The first page is appended to tripHistory rather than
                                    // replacing it.
                                    tripHistory.addAll(it.second)
                                    sortWithDate(tripHistory)
                                    // The same mutable list instance is emitted on every update,
                                    // so observers see later appends to it.
                                    showHistory.onNext(tripHistory)
                                },
                                { err ->
                                    err.log(this::class.simpleName ?: "Anonymous")
                                }
                        )
        )
        // The upcoming schedule is requested whether or not the first history page succeeds.
        getUpcomingSchedule()
    }

    override fun onAttach() {
        // Each batch of new trips is sorted as a separate copy and emitted on addNewTrip; it is
        // not merged into tripHistory here.
        addDisposables(customerModel.loadNewTripHistory().subscribe {
            val newTrips = it.toMutableList()
            sortWithDate(newTrips)
            addNewTrip.onNext(newTrips)
        })
    }

    /**
     * Get the upcoming trip and rental schedules
     */
    fun getUpcomingSchedule() {
        // zipWith pairs one emission of rides with one emission of rentals, so both must emit
        // before anything is shown; rides come first and the result is not sorted.
        val schedule = customerModel.getScheduledRides().zipWith(customerModel.getScheduledRentals(),
                BiFunction { ride, rental ->
                    val schedule = mutableListOf<TripHistoryData>()
                    schedule.addAll(ride)
                    schedule.addAll(rental)
                    return@BiFunction schedule
                })

        addDisposable(
                schedule.subscribe(
                        showUpcoming::onNext,
                        { err ->
                            err.log(this::class.simpleName ?: "Anonymous")
                        }
                )
        )
    }

    /**
     * Load the next page.
     */
    fun loadNextPage() {
        // totalPage starts at 1, so until the first page arrives currentPage 1 >= 1 blocks paging,
        // and isLoading stops overlapping requests.
        if (isLastPage() || isLoading) return

        isLoading = true
        // The page number is advanced before the request so that the call asks for the following
        // page.
        currentPage++

        showProgress.onNext(true)

        customerModel.loadMoreDriveHistory(PAGE_SIZE, currentPage).subscribe(
                {
                    tripHistory.addAll(it)
                    sortWithDate(tripHistory)
                    showProgress.onNext(false)
                    showHistory.onNext(tripHistory)
                    isLoading = false
                },
                { err ->
                    err.log(this::class.simpleName ?: "Anonymous")
                    // Rolling the page back means the next call retries the same page instead of
                    // skipping it.
                    currentPage--
                    showProgress.onNext(false)
                    isLoading = false
                }
        )
    }

    /** If the last page has been loaded. */
    private fun isLastPage() =
            currentPage >= totalPage

    /**
     * Sorts in place, newest first, by comparing o2 against o1 on serverDate.
     */
    private fun sortWithDate(list: MutableList<TripHistoryData>) {
        list.sortWith(kotlin.Comparator { o1, o2 ->
            return@Comparator o2.serverDate.compareTo(o1.serverDate)
        })
    }

}

/*
 * Collects a driver rating, a service rating and a favorite toggle for a finished trip, then
 * submits them when the user taps next. The favorite flag starts from the cached customer profile,
 * and each toggle pushes the matching heart drawable to favoriteDriverImage. onNextClick runs the
 * favorite update and the rating call together and reports back to the handler with the service
 * rating on both success and error.
 */
package com.dorbetix.dorbetix.workflows.ride

import android.util.Log
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.Trip
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.thirdparty.ForterModel
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

class RateRidePresenter(
        val trip: Trip.Finished,
        private val customerModel: CustomerModel,
        private val rideModel: RideModel,
        private val forterModel: ForterModel,
        private val analyticsModel: AnalyticsModel,
        handler: Events
) : BasePresenter<RateRidePresenter.Events>(handler) {
    private var driverRating: Int? = null
    private var serviceRating: Int? = null
    /**
     * Null means never toggled; setFavoriteDriver turns null or false into true and true into
     * false.
     */
    private var favoriteDriver: Boolean? = null
    public val favoriteDriverImage = BehaviorSubject.create<Int>()

    private var nextDisposable: Disposable? = null

    /**
     * Toggling once from null sets the flag to true and emits the pressed drawable; a driver not
     * in favorites leaves it null with no drawable emitted.
     */
    init {
        // Start as favorited when the driver is already among the customer's favorites
        customerModel.getCachedCustomerProfile()?.favorites?.firstOrNull { it == trip.driver.id }?.let { setFavoriteDriver() }
    }

    public fun setDriverRating(rating: Int) {
        this.driverRating = rating
    }

    public fun setServiceRating(rating: Int) {
        this.serviceRating = rating
    }

    public fun setFavoriteDriver() {
        favoriteDriver = favoriteDriver?.not() ?: true
        favoriteDriverImage.onNext(when(favoriteDriver) {
            true -> R.drawable.ic_favorite_pressed
            else -> R.drawable.ic_favorite_default
        })
    }

    override fun onDetach() {
        super.onDetach()

        nextDisposable?.dispose()
    }

    public fun onNextClick(comments: String) {
        analyticsModel.onClick("03-i-rate-driver", "next")
        // The submission's subscription is stored back in nextDisposable so onDetach can dispose
        // it.
        nextDisposable.ifNullOrDisposed {
            nextDisposable = Completable
                .mergeDelayError(listOf(
                    rideModel.favoriteDriver(trip, favoriteDriver)
                        .andThen(customerModel.currentCustomerProfile())
                        .toCompletable()
                        .doOnComplete { Log.i(this::class.simpleName ?: "Anonymous", "Driver favorited") },

                    rideModel.rateDriver(trip, driverRating, serviceRating, comments)
                        .doOnComplete { Log.i(this::class.simpleName ?: "Anonymous", "Driver rated") }
                ))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // trackRateTrip runs only when both calls complete; mergeDelayError lets both
                    // finish before an error is reported, and the error path still advances the
                    // flow.
                    forterModel.trackRateTrip()
                    handler.onNextClicked(serviceRating)
                }, {
                    handler.onNextClicked(serviceRating)
                })
        }
    }

    interface Events {
        fun onNextClicked(rating: Int?)
    }
}

/*
 * Backs the driver details screen by exposing the ride model's driver rating and trip streams and
 * logging the close tap to analytics. Its Events interface has no members, so the handler receives
 * no callbacks from it.
 */
package com.dorbetix.dorbetix.workflows.ride

import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.Trip
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.dorbetix.base.BasePresenter

import io.reactivex.Observable
import io.reactivex.Single

class DriverDetailsPresenter(
    rideModel: RideModel,
    val analyticsModel: AnalyticsModel,
    handler: Events
) : BasePresenter<DriverDetailsPresenter.Events>(handler), DriverDetailsViewCallback {

    /**
     * Read from the model once at construction, so every subscriber shares this same Single.
     */
    val getDriverRating: Single<Double> = rideModel.driverRating

    /**
     * getTrip() is called once at construction, and all subscribers share the returned Observable.
     */
    val getTrip: Observable<Trip> = rideModel.getTrip()

    override fun onClose() {
        analyticsModel.onClick("03-c3-about-our-drivers", "x_to_close")
    }

    interface Events
}

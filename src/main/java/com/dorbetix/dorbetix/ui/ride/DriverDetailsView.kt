/*
 * Shows the driver's name, photo and rating on a screen whose close button goes back and then
 * notifies the presenter. On attach it subscribes to two presenter streams and handles their
 * results on the main thread. The rating stream writes every value into the rating text. The trip
 * stream uses only the first trip and fills in driver details for trip states that carry a driver.
 * Both subscriptions are passed to the base class's disposables.
 */
package com.dorbetix.dorbetix.ui.ride

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorbetix.model.business.Trip
import com.dorbetix.model.services.dorbetix.endpoints.Driver
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.PicassoLoad
import com.dorbetix.dorbetix.workflows.ride.DriverDetailsPresenter

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.view_driver_rating.view.*

class DriverDetailsView : BaseView<DriverDetailsPresenter>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {

        val view = inflater.inflate(R.layout.view_driver_rating, null, false)
        view.close.setOnClickListener {
            // Back navigation runs before the presenter hears of the close.
            handleBack()
            presenter.onClose()
        }

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        val getDriverRatingSub = presenter.getDriverRating
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                { view.driverRate.text = it.toString() },
                { it.log(this@DriverDetailsView::class.simpleName ?: "Anonymous") }
        )

        val getTripSub = presenter.getTrip
                .firstOrError()
                .retry(3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                {
                    // Any other trip state leaves the name and image as they were.
                    when (it) {
                        is Trip.Matched -> setDriverDetails(it.driver, view)
                        is Trip.Arrived -> setDriverDetails(it.driver, view)
                        is Trip.Riding -> setDriverDetails(it.driver, view)
                        is Trip.Finished -> setDriverDetails(it.driver, view)
                        else -> {}
                    }
                },
                { it.log(this@DriverDetailsView::class.simpleName ?: "Anonymous") }
        )

        addDisposables(*arrayOf(getDriverRatingSub, getTripSub))
    }

    private fun setDriverDetails(driver: Driver, view: View) {
        view.driverName.text = driver.name.toUpperCase()
        PicassoLoad(driver.image, view.driverImage, R.drawable.ic_profile_driver_sm, view.context, transformation = clipLeft)
    }

}

/*
 * Loads radio stations for the current ride's service and reports radio screen interactions to
 * analytics. getRadioStations takes the first ride service id and asks the customer model for that
 * service's stations. setStation passes the chosen station to the handler. The remaining methods
 * each log a single analytics event under the radio screen's name.
 */
package com.dorbetix.dorbetix.workflows.ride

import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.services.dorbetix.endpoints.RadioStation
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.PresenterKey

import io.reactivex.Maybe

class RadioPresenter(
    val radioStation: RadioStation,
    private val rideModel: RideModel,
    private val customerModel: CustomerModel,
    private val analyticsModel: AnalyticsModel,
    handler: Events
) : BasePresenter<RadioPresenter.Events>(handler), RadioViewCallback {

    /**
     * For example, ids [7, 9] load the stations for 7. An empty id list completes the Maybe
     * without a value and never calls customerModel.
     */
    fun getRadioStations(): Maybe<List<RadioStation>> {
        return rideModel.getRideServiceIds()
            .flatMapMaybe { it.firstOrNull()?.let { id -> Maybe.just(id) } ?: Maybe.empty() }
            .flatMap { rsId -> customerModel.getRadioStations(rsId).toMaybe() }
    }

    /**
     * Passes a null station to the handler unchanged.
     */
    fun setStation(radioStation: RadioStation?) {
        handler.setStation(radioStation)
    }

    /**
     * Close, station selection and "set your station" taps each log a click with their own object
     * name.
     */
    override fun onClose() {
        analyticsModel.onClick(PresenterKey.RADIO.analyticsName, "x_to_close")
    }

    override fun onStationSelected() {
        analyticsModel.onClick(PresenterKey.RADIO.analyticsName, "select_station")
    }

    override fun onSetYourStation() {
        analyticsModel.onClick(PresenterKey.RADIO.analyticsName, "set_your_station")
    }

    override fun scrollListOfStations() {
        // Logs a swipe made by the user, with an extra field naming the "view more stations"
        // object.
        analyticsModel.onEvent(PresenterKey.RADIO.analyticsName, "swipe", "user", "screen_object_name" to "view_more_stations")
    }

    interface Events {

        fun setStation(radioStation: RadioStation?)
    }
}

/*
 * Collects vehicle and service ratings for one rental and submits them with the user's comments,
 * reporting success, failure or skip to the Events handler. setRentalId must come first, since
 * both the lookup and the submission use the stored id. getDriveCar loads the rental and then its
 * car, and stores the rental's serviceId as a side effect. onNextClick later sends that serviceId,
 * so submitting before the lookup emits uses the initial serviceId.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.jumio.commons.log.Log
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.dorbetix.base.BasePresenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class RateVehiclePresenter(private val rentalModel: RentalModel, private val driveModel: DriveModel, handler: RateVehiclePresenter.Events
) : BasePresenter<RateVehiclePresenter.Events>(handler) {

    private var rentalId : String =""
    private var serviceId : String = ""

    /**
     * Both ratings stay null until set and are sent as null if the user never picks one.
     */
    private var vehicleRating: Int? = null
    private var serviceRating: Int? = null
    private var nextDisposable: Disposable? = null

    interface Events {
        fun onVehicleRated(rentalId: String, rating: Int?)
        fun onRatingFailed(rentalId: String)
        fun onSkipRating(rentalId: String)
    }

    fun setVehicleRating(rating: Int) {
        this.vehicleRating = rating
    }

    fun setServiceRating(rating: Int) {
        this.serviceRating = rating
    }

    /**
     * The new request is stored in nextDisposable so onDetach can cancel it, and its result is
     * delivered on the main thread.
     */
    fun onNextClick(comments: String) {
        nextDisposable.ifNullOrDisposed {
            nextDisposable = driveModel.rateVehicle(serviceId, rentalId, vehicleRating, serviceRating, comments)
                    .doOnComplete { Log.d(this::class.simpleName ?: "Anonymous", "Vehicle rated") }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ handler.onVehicleRated(rentalId, serviceRating) },
                            { e ->
                                Log.d(this::class.simpleName ?: "Anonymous", "Failed to rate vehicle: ${e.message}")
                                handler.onRatingFailed(rentalId)
                            })
        }
    }

    fun onSkipClick() {
        handler.onSkipRating(rentalId)
    }

    private fun getLatestRental(): Observable<DriveCar> {
        return rentalModel.getRentalById(rentalId)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    serviceId = it.serviceId
                    // toLong throws if vehicleId is not numeric, which becomes an error on the
                    // returned stream.
                    driveModel.getCarById(it.vehicleId.toLong())
                }.toObservable()
    }

    fun getDriveCar(): Observable<DriveCar> {
        return getLatestRental()
    }

    override fun onDetach() {
        super.onDetach()
        nextDisposable?.dispose()
    }

    fun setRentalId(rentalId: String) {
        this.rentalId = rentalId
    }

}

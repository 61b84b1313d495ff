/*
 * Feeds a car-list screen and routes its taps. On attach it zips the last location, the selected
 * car, pricing grouped by key and the car list into one DriveInfo. Cars whose type is filtered out
 * are dropped, the rest are sorted by proximity, and the snapshot is pushed on getCars. Hold
 * presses become DriveAltEvents calls chosen from the account state, and holdButtonText applies
 * the same three-way split so the label matches the action. The selected car and the active
 * filters live in DriveModel, which other presenters read and write.
 */
package com.dorbetix.dorbetix.workflows.main

import android.location.Location

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.ActiveFilters
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.endpoints.PaymentItems
import com.dorbetix.model.services.system.AccountState
import com.dorbetix.model.services.system.VehicleTypeDatastore
import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.log
import com.dorbetix.model.util.retryHandler
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.toLatLng

import io.reactivex.Single
import io.reactivex.functions.Function4
import io.reactivex.subjects.BehaviorSubject

import kotlin.collections.Map

class DriveAltPresenter(
        val driveModel: DriveModel,
        val locationModel: LocationModel,
        private val customerModel: CustomerModel,
        val androidModel: AndroidModel,
        val vehicleTypeDatastore: VehicleTypeDatastore,
        handler: DriveAltEvents): BasePresenter<DriveAltEvents>(handler) {
    /**
     * Seeded from driveModel.activeFilters on each attach; later changes to the model are not
     * pushed here.
     */
    var activeFilters: BehaviorSubject<ActiveFilters> = BehaviorSubject.create()
    val getCars: BehaviorSubject<DriveInfo> = BehaviorSubject.create()

    override fun onAttach() {
        super.onAttach()
        activeFilters.onNext(driveModel.activeFilters)
        // A failure in any zipped source fails the whole Single, and retryHandler(times = 3,
        // retryInterval = 3) governs resubscribing. A failure that still gets through is only
        // logged, and getCars then holds no value.
        getCars()
                .retryWhen {
                    it.retryHandler(times = 3, retryInterval = 3)
                }
                .subscribe({
                    getCars.onNext(it)

                }, {
                    log(it, this::class.simpleName ?: "Anonymous")
                })

    }

    fun onCarClicked(car: DriveCar, showInfo: Boolean = false) {
        driveModel.setSelectedCar(car)
        if (showInfo) {
            handler.onInfoClick(car)
        }
    }

    fun onHold(car: DriveCar) {
        when(customerModel.accountStatus) {
            AccountState.START, AccountState.CUSTOMER_CREATED -> handler.onLoginClick()
            AccountState.DRIVE_READY -> handler.onCarHold(car)
            else -> handler.onCompleteRegistration()
        }
    }

    fun holdButtonText(): Int =
        when(customerModel.accountStatus) {
            AccountState.START, AccountState.CUSTOMER_CREATED -> R.string.drive_button_no_login
            AccountState.DRIVE_READY -> R.string.drive_button_hold
            else -> R.string.drive_button_hold_no_registration
        }

    fun onFilterClicked() {
        handler.onFilterClicked()
    }

    /**
     * firstOrError takes one value from each stream and errors if that stream completes empty, so
     * the zip yields exactly one snapshot or an error.
     */
    private fun getCars(): Single<DriveInfo> =
            Single.zip(
                    locationModel.getLastLocation(),
                    driveModel.selectedCar().firstOrError(),
                    driveModel.pricingInfoByType.toSingle(),
                    driveModel.getCars().firstOrError(),
                    Function4 { loc: Location, selected: Optional<DriveCar>, info: Map<String, List<PaymentItems>>, cars: List<DriveCar> ->
                        DriveInfo(loc, selected, info, cars.filterNot {
                            // Reads the model's filters at zip time, not the activeFilters
                            // subject. For example, filters {2} with car types 1, 2 and 3 keeps
                            // types 1 and 3.
                            driveModel.activeFilters.filters.contains(it.type)
                        }.sortedWith(Proximity(loc.toLatLng())))
                    }
            )

}

/*
 * Declares a presenter that only keeps its injected models and services as private properties and
 * passes the handler to BasePresenter. It adds no methods or state of its own, so all behavior
 * comes from BasePresenter.
 */
package com.dorbetix.dorbetix.workflows.reserve.drive

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.FeatureToggleDataStore
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.services.system.VehicleTypeDatastore
import com.dorbetix.model.thirdparty.ForterModel
import com.dorbetix.dorbetix.base.BasePresenter

/**
 * Callers that use positional arguments depend on this parameter order. The handler comes last
 * and, unlike the others, is not kept as a property here.
 */
class ReserveDrivePresenter(
    private val rentalModel: RentalModel,
    private val driveModel: DriveModel,
    private val locationModel: LocationModel,
    private val customerModel: CustomerModel,
    private val profile: CustomerProfileService,
    private val androidModel: AndroidModel,
    private val forter: ForterModel,
    private val analyticsModel: AnalyticsModel,
    private val vehicleTypeDatastore: VehicleTypeDatastore,
    private val fToggle: FeatureToggleDataStore,
    handler: ReserveDriveEvents
) : BasePresenter<ReserveDriveEvents>(handler)

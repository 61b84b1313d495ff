/*
 * Declares one accessor with no arguments for each app-wide dependency: business models, system
 * datastores and services, third-party clients such as PubNub and Forter, and the
 * FirebaseAnalytics instance. Callers can depend on this interface instead of building these
 * objects themselves. The interface holds no state. Implementations decide whether an accessor
 * returns a shared instance or a new one on each call, and whether calls must come in any order.
 */
package com.dorbetix.dorbetix.base

import com.google.firebase.analytics.FirebaseAnalytics
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.AddressModel
import com.dorbetix.model.business.AuthModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.DamageReportModel
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.FeatureToggleDataStore
import com.dorbetix.model.business.FileModel
import com.dorbetix.model.business.FingerprintModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.RegistrationModel
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.ScheduleModel
import com.dorbetix.model.business.ServiceRegionModel
import com.dorbetix.model.business.ServiceTimeModel
import com.dorbetix.model.business.SharedModel
import com.dorbetix.model.business.SystemModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.business.analytics.StartupAnalyticsModel
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.services.system.RentalDatastore
import com.dorbetix.model.services.system.RideDatastore
import com.dorbetix.model.services.system.VehicleTypeDatastore
import com.dorbetix.model.thirdparty.ForterModel
import com.dorbetix.model.thirdparty.pubnub.PubNubClient

/**
 * None of the 27 accessors has a default body, so every implementer must supply each one, and
 * adding a member here forces a change in every implementing class.
 */
interface ModelProvider {
    fun systemModel(): SystemModel
    fun serviceRegionModel(): ServiceRegionModel
    fun authModel(): AuthModel
    fun customerModel(): CustomerModel
    fun customerProfile(): CustomerProfileService
    fun rentalModel(): RentalModel
    fun rentalDatastore(): RentalDatastore
    fun rideModel(): RideModel
    fun rideDatastore(): RideDatastore
    fun scheduleModel(): ScheduleModel
    fun androidModel(): AndroidModel
    fun featureToggle(): FeatureToggleDataStore
    fun driveModel(): DriveModel
    fun locationModel(): LocationModel
    fun vehicleTypeDatastore(): VehicleTypeDatastore
    fun fingerprintModel(): FingerprintModel
    fun pubnubClient(): PubNubClient
    fun damageReportModel(): DamageReportModel
    fun registrationModel(): RegistrationModel
    fun fileModel(): FileModel
    /**
     * Returns the Firebase SDK object itself, next to the app's own analytics models returned
     * below.
     */
    fun firebaseInstance(): FirebaseAnalytics
    fun analyticsModel(): AnalyticsModel
    fun startupAnalyticsModel(): StartupAnalyticsModel
    fun sharedModel(): SharedModel
    fun addressModel(): AddressModel
    fun serviceTimeModel() : ServiceTimeModel
    fun forterModel(): ForterModel
}

/*
 * Builds the app's model, datastore and service objects and hands each one out through the
 * ModelProvider overrides. Most properties are lazy, so nothing is built until an override or
 * another property's initializer first reads it, and each is then built once and shared. Only
 * vehicleTypeStore and featureToggleDataStore are built while the constructor runs. The rideModel
 * initializer also stores the new model on startupAnalyticsModel, which is the one place where
 * building a property changes another property.
 */
@file:JvmName("AppModelProviderKt")

package com.dorbetix.dorbetix.app

import android.content.Context
import android.location.Location

import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.dorbetix.model.business.AddressModel
import com.dorbetix.model.business.DamageReportModel
import com.dorbetix.model.business.FeatureToggleDataStore
import com.dorbetix.model.business.FileModel
import com.dorbetix.model.business.SLAddressModel
import com.dorbetix.model.business.SLAuthModel
import com.dorbetix.model.business.SLCustomerModel
import com.dorbetix.model.business.SLDamageReportModel
import com.dorbetix.model.business.SLDriveModel
import com.dorbetix.model.business.SLFeatureToggleDataStore
import com.dorbetix.model.business.SLFileModel
import com.dorbetix.model.business.SLFingerprintModel
import com.dorbetix.model.business.SLLocationModel
import com.dorbetix.model.business.SLRegistrationModel
import com.dorbetix.model.business.SLRentalModel
import com.dorbetix.model.business.SLRideModel
import com.dorbetix.model.business.SLScheduleModel
import com.dorbetix.model.business.SLServiceRegionModel
import com.dorbetix.model.business.SLServiceTimeModel
import com.dorbetix.model.business.SLSharedModel
import com.dorbetix.model.business.SLSystemModel
import com.dorbetix.model.business.SLVehicleTypes
import com.dorbetix.model.business.ScheduleModel
import com.dorbetix.model.business.ServiceTimeModel
import com.dorbetix.model.business.SharedModel
import com.dorbetix.model.business.SystemModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.business.analytics.SLAnalyticsCache
import com.dorbetix.model.business.analytics.SLAnalyticsModel
import com.dorbetix.model.business.analytics.SLStartupAnalyticsModel
import com.dorbetix.model.business.analytics.StartupAnalyticsModel
import com.dorbetix.model.database.Database
import com.dorbetix.model.services.aws.SLImageService
import com.dorbetix.model.services.google.clients.GoogleClient
import com.dorbetix.model.services.dorbetix.channels.SLBroadcastChannel
import com.dorbetix.model.services.dorbetix.channels.SLCustomerChannel
import com.dorbetix.model.services.dorbetix.channels.SLDriveChannel
import com.dorbetix.model.services.dorbetix.channels.SLRentalChannel
import com.dorbetix.model.services.dorbetix.clients.ExternalServiceClient
import com.dorbetix.model.services.dorbetix.clients.RNServiceClient
import com.dorbetix.model.services.dorbetix.clients.RNServiceConfig
import com.dorbetix.model.services.system.RentalDatastore
import com.dorbetix.model.services.system.RideDatastore
import com.dorbetix.model.services.system.SLCustomerProfile
import com.dorbetix.model.services.system.SLFingerprintAuthCompat
import com.dorbetix.model.services.system.SLRentalDatastore
import com.dorbetix.model.services.system.SLRideDatastore
import com.dorbetix.model.services.system.VehicleTypeDatastore
import com.dorbetix.model.thirdparty.SLForterModel
import com.dorbetix.model.thirdparty.pubnub.PubNubClient
import com.dorbetix.model.thirdparty.pubnub.SLPubNubClient
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.model.AppAndroidModel

/**
 * Gets its infrastructure (database, service clients, config, Android wrapper) from the
 * constructor and builds every business object from those. Each lazy initializer reads the
 * properties it needs, so the first access pulls in its dependencies in whatever order they are
 * reached. An initializer must never reach back, directly or through another property, to the
 * property being built: the default lazy is synchronized and reentrant on the same thread, so such
 * a cycle would re-run the initializer until the stack overflowed.
 */
class AppModelProvider(
    private val context: Context,
    private val db: Database,
    private val client: RNServiceClient,
    private val googleClient: GoogleClient,
    private val serviceConfig: RNServiceConfig,
    private val androidModel: AppAndroidModel,
    private val externalClient: ExternalServiceClient
) : ModelProvider {

    /**
     * Reading driveModel also builds the location, service region, startup analytics (and with it
     * analytics), customer profile, rental datastore and file models if they don't yet exist,
     * because its initializer reads them.
     */
    private val driveModel by lazy {
        SLDriveModel(
            driveDao = db.driveDao(),
            driveService = client.driveService(),
            googleClient = googleClient,
            rentalDatastore = rentalDataStore,
            locationModel = locationModel,
            serviceRegionModel = serviceRegionModel,
            startupAnalyticsModel = startupAnalyticsModel,
            customerService = customerProfile,
            rentalService = client.rentalService(),
            fileModel = fileModel,
            context = context
        )
    }

    private val fileModel by lazy { SLFileModel(context) }

    /**
     * Declared with the RentalDatastore interface type, so the drive, rental and analytics models
     * and rentalDatastore() share this one instance.
     */
    private val rentalDataStore: RentalDatastore by lazy { SLRentalDatastore(context) }

    private val rideDatastore: RideDatastore by lazy { SLRideDatastore(context) }

    /**
     * Built only on first access to rideModel, which also constructs driveModel, authModel (and
     * with it customerModel) and the models those need.
     */
    private val rideModel by lazy {
        val model = SLRideModel(
                customerProfile = customerProfile,
                rideService = client.rideService(),
                locationModel = locationModel,
                rideDatastore = rideDatastore,
                addressModel = addressModel,
                serviceRegionModel = serviceRegionModel,
                analyticsModel = analyticsModel,
                driveModel = driveModel,
                serviceTimeModel = serviceTimeModel,
                authModel = authModel,
                androidModel = androidModel
        )
        // Gives startupAnalyticsModel its back-reference to the ride model. This only happens when
        // rideModel is first read, so until then startupAnalyticsModel holds whatever its own
        // constructor set.
        startupAnalyticsModel.rideModel = model
        model
    }

    private val locationModel by lazy {
        val hq = Location("DorbeTix").apply {
            latitude = context.getString(R.string.rn_hq_lat).toDouble()
            longitude = context.getString(R.string.rn_hq_lng).toDouble()
        }
        SLLocationModel(context, androidModel, forterModel, serviceConfig, hq, googleClient)
    }

    private val customerModel by lazy {
        SLCustomerModel(
                service = client.customerService(),
                profileService = customerProfile,
                driveReceiptService = client.driveReceiptService(),
                tripDao = db.tripDao(),
                addressModel = addressModel,
                customerChannel = customerChannel,
                broadcastChannel = broadcastChannel,
                serviceRegionModel = serviceRegionModel,
                locationModel = locationModel,
                driveService = client.driveService(),
                rideService = client.rideService(),
                apiStatusService = externalClient.apiStatusService(),
                scheduleModel = scheduleModel
        )
    }

    /**
     * Only authModel reads this property, so the Auth0 client is built only when authentication is
     * first needed.
     */
    private val auth0Client by lazy {
        // The domain comes from the JVM system property when it is set. When getProperty returns
        // null, the elvis operator falls back to the string resource.
        val auth0 = Auth0(
                androidModel.getString(R.string.auth0_client_id),
                System.getProperty("dorbetix.auth0.domain") ?: androidModel.getString(R.string.com_auth0_domain)
        )
        // Set on the Auth0 account before the AuthenticationAPIClient is created from it.
        auth0.isOIDCConformant = true
        AuthenticationAPIClient(auth0)
    }

    /**
     * Reading authModel builds customerModel first, which in turn builds the schedule, region,
     * location and channel objects it needs.
     */
    private val authModel by lazy {
        SLAuthModel(customerModel, androidModel, auth0Client, customerProfile)
    }

    private val registrationModel by lazy {
        SLRegistrationModel(
                client.registrationService(),
                customerProfile,
                serviceRegionModel,
                analyticsModel,
                authModel,
                fingerprintAuthService,
                context
        )
    }

    private val rentalModel by lazy {
        SLRentalModel(
                customerProfile = customerProfile,
                rentalService = client.rentalService(),
                rentalDatastore = rentalDataStore,
                regionModel = serviceRegionModel,
                driveModel = driveModel,
                unlockService = client.unlockService(),
                signalService = client.signalService(),
                locModel = locationModel,
                rentalChannel = rentalChannel,
                driveChannel = driveChannel
        )
    }

    /**
     * All four channels take the same pubnubClient, so they share one SLPubNubClient instance, and
     * pubnubClient() returns that same instance.
     */
    private val rentalChannel by lazy { SLRentalChannel(pubnubClient) }

    private val driveChannel by lazy { SLDriveChannel(pubnubClient) }

    private val customerChannel by lazy { SLCustomerChannel(pubnubClient) }

    private val broadcastChannel by lazy { SLBroadcastChannel(pubnubClient) }

    private val pubnubClient by lazy { SLPubNubClient() }

    /**
     * Not lazy, unlike most properties: client.driveService() is called and SLVehicleTypes is
     * built while the constructor runs. The declaration order of the lazy properties above has no
     * effect, because only their delegates are created at that point.
     */
    private val vehicleTypeStore = SLVehicleTypes(driveService = client.driveService())

    private val addressModel by lazy { SLAddressModel(db.addressDao()) }

    private val serviceRegionModel by lazy {
        SLServiceRegionModel(db.regionDao(), client.serviceRegionService(), locationModel, customerProfile)
    }

    private val serviceTimeModel by lazy {
        SLServiceTimeModel(client.serviceTimeService(), serviceRegionModel)
    }

    private val forterModel by lazy { SLForterModel() }

    /**
     * The most widely shared dependency. The ride, customer, auth, registration, rental, region,
     * schedule, fingerprint and analytics models all receive this one instance.
     */
    private val customerProfile by lazy {
        SLCustomerProfile(context, serviceConfig)
    }

    private val scheduleModel by lazy {
        SLScheduleModel(
                profile = customerProfile,
                scheduleRideService = client.scheduleRideService(),
                scheduledRentalService = client.scheduleRentalService(),
                serviceRegionModel = serviceRegionModel
        )
    }

    private val systemModel by lazy {
        // The integer literal is passed through unchanged as the first constructor argument.
        SLSystemModel(30001320, androidModel, client.systemService())
    }

    private val fingerprintModel by lazy {
        SLFingerprintModel(customerProfile, fingerprintAuthService)
    }

    /**
     * Also built eagerly during construction, so client.systemService() is called once here and
     * again later if systemModel is read.
     */
    private val featureToggleDataStore = SLFeatureToggleDataStore(
            systemService = client.systemService()
    )

    /**
     * Shared by registrationModel and fingerprintModel, so both see the same compat object.
     */
    private val fingerprintAuthService by lazy {
        SLFingerprintAuthCompat(context)
    }

    /**
     * A fresh SLAnalyticsCache is created here and owned only by this analytics model. Building it
     * also triggers fbLogger and firebaseInstance, so the Facebook logger and Firebase Analytics
     * are created the first time analytics is needed.
     */
    private val analyticsModel by lazy {
        SLAnalyticsModel(
                SLAnalyticsCache(),
                serviceConfig,
                customerProfile,
                rentalDataStore,
                androidModel,
                fbLogger,
                firebaseInstance
        )
    }

    private val startupAnalyticsModel by lazy {
        SLStartupAnalyticsModel(analyticsModel, serviceConfig)
    }

    private val fbLogger by lazy {
        // Built from the application context rather than the context passed to the constructor.
        AppEventsLogger.newLogger(context.applicationContext)
    }

    private val damageReportModel by lazy {
        SLDamageReportModel(client.damageReportService(), imageService)
    }

    /**
     * Created only when damageReportModel is first built, since that is the only reader here.
     */
    private val imageService by lazy {
        SLImageService(serviceConfig, context)
    }

    private val firebaseInstance by lazy {
        FirebaseAnalytics.getInstance(context)
    }

    private val sharedModel by lazy {
        SLSharedModel(customerModel, addressModel, locationModel)
    }

    /**
     * Each override returns the same cached instance on every call. The first call runs the
     * initializer, and with it the initializers of any dependencies not yet built.
     */
    override fun androidModel() = androidModel

    override fun authModel() = authModel

    override fun driveModel() = driveModel

    override fun fingerprintModel() = fingerprintModel

    override fun rideModel() = rideModel

    override fun locationModel() = locationModel

    override fun customerModel() = customerModel

    override fun registrationModel() = registrationModel

    override fun customerProfile() = customerProfile

    override fun serviceRegionModel() = serviceRegionModel

    override fun rentalModel() = rentalModel

    /**
     * Explicit return types like this one expose the interface type instead of the inferred SL
     * implementation type.
     */
    override fun rentalDatastore(): RentalDatastore = rentalDataStore

    override fun addressModel(): AddressModel = addressModel

    override fun forterModel() = forterModel

    override fun rideDatastore(): RideDatastore = rideDatastore

    override fun scheduleModel(): ScheduleModel = scheduleModel

    override fun systemModel(): SystemModel = systemModel

    override fun analyticsModel(): AnalyticsModel = analyticsModel

    override fun startupAnalyticsModel(): StartupAnalyticsModel = startupAnalyticsModel

    override fun serviceTimeModel(): ServiceTimeModel = serviceTimeModel

    override fun damageReportModel(): DamageReportModel = damageReportModel

    override fun fileModel(): FileModel = fileModel

    override fun vehicleTypeDatastore(): VehicleTypeDatastore = vehicleTypeStore

    override fun firebaseInstance(): FirebaseAnalytics = firebaseInstance

    override fun featureToggle(): FeatureToggleDataStore = featureToggleDataStore

    override fun pubnubClient(): PubNubClient = pubnubClient

    override fun sharedModel(): SharedModel = sharedModel
}

/**
 * Evaluates to 60 × 60 × 60 × 1000 = 216,000,000 milliseconds. It is private to this file and is
 * not read by AppModelProvider.
 */
private const val HOURLY = 60L * 60L * 60L * 1000L

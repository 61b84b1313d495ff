@file:JvmName("AppKt")

package com.dorbetix.dorbetix.app

import android.app.Application
import androidx.room.Room
import com.dorbetix.model.database.Database
import com.dorbetix.model.database.migration_1_2
import com.dorbetix.model.database.migration_2_3
import com.dorbetix.model.database.migration_3_4
import com.dorbetix.model.database.migration_4_5
import com.dorbetix.model.services.dorbetix.clients.RetrofitExternalServiceClient
import com.dorbetix.model.services.dorbetix.clients.RetrofitRNServiceClient
import com.dorbetix.model.services.google.clients.GoogleServiceConfig
import com.dorbetix.model.services.google.clients.RetrofitGoogleClient
import com.dorbetix.dorbetix.model.AppAndroidModel
import com.dorbetix.dorbetix.R
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import io.branch.referral.Branch

/**
 * Builds the object graph once per process and hands it to AppDirector, so that services started
 * without an activity (FCMService, ProximityService) find it too.
 */
class App : Application() {

    lateinit var androidModel: AppAndroidModel

    override fun onCreate() {
        super.onCreate()
        // Library manifests are not merged here, so their init providers don't run: set the SDKs
        // up that the models use (Firebase for FirebaseAnalytics, Facebook for AppEventsLogger).
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.google_app_id))
                .setApiKey(getString(R.string.google_api_key))
                .setProjectId(getString(R.string.project_id))
                .build())
        }
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id))
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
        Branch.getAutoInstance(this)
        val db = Room.databaseBuilder(this, Database::class.java, DATABASE_NAME)
            .addMigrations(migration_1_2, migration_2_3, migration_3_4, migration_4_5)
            .build()
        // The settings dorbetix.backend.url and dorbetix.google.url point the clients elsewhere.
        val serviceConfig = object : AppRNServiceConfig(this) {
            override val baseURL = System.getProperty("dorbetix.backend.url") ?: super.baseURL
        }
        val googleConfig = object : GoogleServiceConfig {
            override fun googleURL() = System.getProperty("dorbetix.google.url") ?: AppGoogleServiceConfig().googleURL()
        }
        androidModel = AppAndroidModel(this)
        AppDirector.provider = AppModelProvider(
            context = this,
            db = db,
            client = RetrofitRNServiceClient(serviceConfig, this),
            googleClient = RetrofitGoogleClient(googleConfig),
            serviceConfig = serviceConfig,
            androidModel = androidModel,
            externalClient = RetrofitExternalServiceClient(serviceConfig, this)
        )
    }

    companion object {
        private const val DATABASE_NAME = "dorbetix.db"
    }
}

/**
 * Top-level so that Java callers reach it as AppKt.CONNECTIVITY_ERROR.
 */
const val CONNECTIVITY_ERROR = "network_unreachable"

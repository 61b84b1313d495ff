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
import com.dorbetix.model.services.google.clients.RetrofitGoogleClient
import com.dorbetix.dorbetix.model.AppAndroidModel
import io.branch.referral.Branch

/**
 * Builds the object graph once per process and hands it to AppDirector, so that services started
 * without an activity (FCMService, ProximityService) find it too.
 */
class App : Application() {

    lateinit var androidModel: AppAndroidModel

    override fun onCreate() {
        super.onCreate()
        Branch.getAutoInstance(this)
        val db = Room.databaseBuilder(this, Database::class.java, DATABASE_NAME)
            .addMigrations(migration_1_2, migration_2_3, migration_3_4, migration_4_5)
            .build()
        val serviceConfig = AppRNServiceConfig(this)
        androidModel = AppAndroidModel(this)
        AppDirector.provider = AppModelProvider(
            context = this,
            db = db,
            client = RetrofitRNServiceClient(serviceConfig, this),
            googleClient = RetrofitGoogleClient(AppGoogleServiceConfig()),
            serviceConfig = serviceConfig,
            androidModel = androidModel,
            externalClient = RetrofitExternalServiceClient(serviceConfig, this)
        )
    }

    companion object {
        private const val DATABASE_NAME = "dorbetix.db"
    }
}

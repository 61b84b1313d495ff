/*
 * Builds the one Retrofit instance behind every RNServiceClient endpoint and hands out typed
 * service proxies from it. Requests go through OkHttp with 30-second timeouts, an auth interceptor
 * backed by SLCustomerProfile, a header interceptor, RNExceptionInterceptor and, if the config
 * supplies one, an instrumentation interceptor. Responses are decoded with Gson, and Rx calls
 * subscribe on the IO scheduler. The top-level version constants are compiled into the
 * RetrofitRNServiceClientKt facade for Java callers.
 */
@file:JvmName("RetrofitRNServiceClientKt")

package com.dorbetix.model.services.dorbetix.clients

import android.content.Context

import com.dorbetix.model.services.dorbetix.endpoints.AnalyticsService
import com.dorbetix.model.services.dorbetix.endpoints.AuthService
import com.dorbetix.model.services.dorbetix.endpoints.CustomerService
import com.dorbetix.model.services.dorbetix.endpoints.DamageReportService
import com.dorbetix.model.services.dorbetix.endpoints.DriveReceiptService
import com.dorbetix.model.services.dorbetix.endpoints.DriveService
import com.dorbetix.model.services.dorbetix.endpoints.RegistrationService
import com.dorbetix.model.services.dorbetix.endpoints.RentalService
import com.dorbetix.model.services.dorbetix.endpoints.RideEstimateService
import com.dorbetix.model.services.dorbetix.endpoints.RideService
import com.dorbetix.model.services.dorbetix.endpoints.ScheduleRideService
import com.dorbetix.model.services.dorbetix.endpoints.ScheduledRentalService
import com.dorbetix.model.services.dorbetix.endpoints.ServiceRegionService
import com.dorbetix.model.services.dorbetix.endpoints.ServiceTimeService
import com.dorbetix.model.services.dorbetix.endpoints.SignalService
import com.dorbetix.model.services.dorbetix.endpoints.SystemService
import com.dorbetix.model.services.dorbetix.endpoints.UnlockService
import com.dorbetix.model.services.system.SLCustomerProfile

import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitRNServiceClient(
        private val config: RNServiceConfig,
        context: Context
) : RNServiceClient {

    /**
     * Built once during construction and shared by all service accessors below, so every endpoint
     * uses the same base URL, client and interceptors.
     */
    private val retrofit: Retrofit = makeRetrofit(config.baseURL, config, context)

    // RN service clients

    override fun analyticsService(): AnalyticsService =
            retrofit.create(AnalyticsService::class.java)

    /**
     * Like every accessor here, each call builds a new proxy via retrofit.create; callers can keep
     * the returned instance.
     */
    override fun driveService(): DriveService =
            retrofit.create(DriveService::class.java)

    override fun customerService(): CustomerService =
            retrofit.create(CustomerService::class.java)

    override fun authService(): AuthService =
            retrofit.create(AuthService::class.java)

    override fun registrationService(): RegistrationService =
            retrofit.create(RegistrationService::class.java)

    override fun rideEstimateService(): RideEstimateService =
            retrofit.create(RideEstimateService::class.java)

    override fun rentalService(): RentalService =
            retrofit.create(RentalService::class.java)

    override fun unlockService(): UnlockService =
            retrofit.create(UnlockService::class.java)

    override fun signalService(): SignalService =
            retrofit.create(SignalService::class.java)

    override fun driveReceiptService(): DriveReceiptService =
            retrofit.create(DriveReceiptService::class.java)

    override fun serviceRegionService(): ServiceRegionService =
            retrofit.create(ServiceRegionService::class.java)

    override fun rideService(): RideService =
            retrofit.create(RideService::class.java)

    override fun scheduleRideService(): ScheduleRideService =
            retrofit.create(ScheduleRideService::class.java)

    override fun scheduleRentalService(): ScheduledRentalService =
            retrofit.create(ScheduledRentalService::class.java)

    override fun systemService(): SystemService =
            retrofit.create(SystemService::class.java)

    override fun serviceTimeService(): ServiceTimeService =
            retrofit.create(ServiceTimeService::class.java)

    override fun damageReportService(): DamageReportService =
            retrofit.create(DamageReportService::class.java)

    /**
     * The url parameter is config.baseURL when called from the initializer above.
     */
    private fun makeRetrofit(url: String, config: RNServiceConfig, context: Context): Retrofit {
        val builder = Retrofit.Builder()
        return builder.baseUrl(url)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder().apply {
                    // Read and connect timeouts are both 30 seconds; the write timeout stays at
                    // the OkHttp default.
                    readTimeout(30, TimeUnit.SECONDS)
                    connectTimeout(30, TimeUnit.SECONDS)

                    // Interceptors
                    addInterceptor(initAuthInterceptor(context))
                    // OkHttp runs application interceptors in the order added, so auth runs first,
                    // then this header interceptor, then RNExceptionInterceptor.
                    addInterceptor(UserAgentInterceptor(config))
                    addInterceptor(RNExceptionInterceptor())
                    // Added last, so it sees the request after the other interceptors have changed
                    // it and sees the response before they do.
                    config.instrumentationInterceptor(context)?.let { interceptor -> addInterceptor(interceptor) }
                }.build())
                .build()
    }

    /**
     * A fresh SLCustomerProfile is built from the context and config; it is made only once because
     * makeRetrofit runs once per client.
     */
    private fun initAuthInterceptor(context: Context): AuthInterceptor =
            AuthInterceptor(SLCustomerProfile(context, config))
}

/**
 * Top-level compile-time constants; Java reaches them as static fields of
 * RetrofitRNServiceClientKt.
 */
const val VERSION_0 = "v0"
const val VERSION_1 = "v1"

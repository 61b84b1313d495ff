/*
 * Declares the per-endpoint Retrofit service accessors the app uses, and turns failures into
 * RNHttpException values. An HttpException's error body is parsed by json2RNHttpError, or its
 * response message when the response was successful. isRNHttpException then reports whether that
 * parse gave a usable error, passes an RNHttpException through as is, and parses any other
 * throwable's message. The extension form lets callers write error.isRNHttpException().
 */
@file:JvmName("RNServiceClientKt")

package com.dorbetix.model.services.dorbetix.clients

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
import com.dorbetix.model.util.json2RNHttpError
import kotlin.Pair
import retrofit2.HttpException

/**
 * One accessor per endpoint group; callers get the endpoint interface and issue requests through
 * it.
 */
interface RNServiceClient {
    fun analyticsService(): AnalyticsService
    fun authService(): AuthService
    fun customerService(): CustomerService
    fun driveReceiptService(): DriveReceiptService
    fun driveService(): DriveService
    fun registrationService(): RegistrationService
    fun rentalService(): RentalService
    fun rideEstimateService(): RideEstimateService
    fun rideService(): RideService
    fun scheduleRentalService(): ScheduledRentalService
    fun scheduleRideService(): ScheduleRideService
    fun serviceRegionService(): ServiceRegionService
    fun serviceTimeService(): ServiceTimeService
    fun signalService(): SignalService
    fun systemService(): SystemService
    fun unlockService(): UnlockService
    fun damageReportService(): DamageReportService
}

fun canHandleException(ex: HttpException): RNHttpException {
    // The != true test also sends a missing response down this branch, so the parser then receives
    // null.
    return if (ex.response()?.isSuccessful != true) {
        ex.response()?.errorBody()?.string().json2RNHttpError()
    } else {
        // A successful response has no error body, so the HTTP status message is parsed instead.
        ex.response()?.message().json2RNHttpError()
    }
}

fun isRNHttpException(ex: Throwable): Pair<Boolean, RNHttpException> {
    return when (ex) {
        is HttpException -> {
            val error = canHandleException(ex)
            // Expects at least one entry in errors; the flag is false only when the first entry's
            // message is the parse-failure text, and the parsed error is returned either way.
            Pair(error.errors.first()["message"] != "Couldn't parse exception", error)
        }
        is RNHttpException -> Pair(true, ex)
        else -> Pair(false, ex.message.json2RNHttpError())
    }
}

/**
 * [isRNHttpException] called on the error itself.
 */
@JvmName("isRNHttpExceptionOf")
fun Throwable.isRNHttpException() = isRNHttpException(this)

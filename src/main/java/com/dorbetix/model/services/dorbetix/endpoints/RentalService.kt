/*
 * Declares the Retrofit endpoints for rentals: creating, cancelling, details and status, checks,
 * pricing, price caps, destinations and cancellation reasons. Each call is cold RxJava and sends
 * nothing until it is subscribed. Path templates embed the constants declared below, so template
 * and @Path names match.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import kotlin.jvm.JvmSuppressWildcards
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface RentalService {
    @POST("v1/rentals")
    fun createRental(@Body body: Map<String,String>): Single<RentalResponse>

    @POST("v0/rentals/{$RENTAL_ID}/actions/cancel_rental")
    fun cancelRental(@Body body: Map<String, String>, @Path(RENTAL_ID) rentalId: String): Completable

    /**
     * Wraps the outcome in Result, so HTTP and network errors arrive as a success carrying the
     * error instead of through onError, unlike getDetails.
     */
    @GET("v0/rentals/{$RENTAL_ID}?expand=start_location,end_location,payment,vehicle&ordering=-start_datetime")
    fun getDetailsWithError(@Path(RENTAL_ID) rentalId: String): Single<Result<RentalDetailResponse>>

    @GET("v0/rentals/{$RENTAL_ID}?expand=start_location,end_location,payment,vehicle&ordering=-start_datetime")
    fun getDetails(@Path(RENTAL_ID) rentalId: String): Single<RentalDetailResponse>

    /**
     * Asks for one page of size one, ordered by descending id, so at most one in-progress rental
     * comes back.
     */
    @GET("v0/rentals?role=customer&page_size=1&page=1&in_progress=True&ordering=-id")
    fun getActiveRental(): Single<RentalListResponse>

    @GET("v0/rentals/{$RENTAL_ID}")
    fun getCarReservationStatus(@Path(RENTAL_ID) rentalId: String): Single<RentalDetailResponse>

    @GET("v1/rentals/{$RENTAL_ID}")
    fun getRentalById(@Path(RENTAL_ID) rentalId: String): Single<RentalByIdResponse>

    @POST("v1/rentals/{$RENTAL_ID}/actions/accept-checks")
    fun acceptChecks(
        @Body body: AcceptChecksBody,
        @Path(RENTAL_ID) rentalId: String
    ): Completable

    @POST("v1/rentals/{$RENTAL_ID}/actions/retry-checks")
    fun retryChecks(
        @Body body: Map<String, String>,
        @Path(RENTAL_ID) rentalId: String
    ): Completable

    /**
     * Shares its path with getPricingInfo but filters by vehicle type instead of one vehicle; role
     * is sent as customer unless given.
     */
    @GET("v0/rentals/pricing_info")
    fun getPricingByTypes(
        @Query(ROLE) role: String = "customer",
        @Query("customer_id") customer_id: String,
        @Query("service_id") service_id: String,
        @Query("vehicle_type") vehicle_type: String
    ): Single<PricingInfo>

    @GET("v0/rentals/pricing_info")
    fun getPricingInfo(
        @Query(ROLE) role: String = "customer",
        @Query("customer_id") customer_id: String,
        @Query("service_id") service_id: String,
        @Query("vehicle_id") vehicle_id: String
    ): Single<PricingInfo>

    @GET("v1/markets/service/{$PRICE_ID}/pricing")
    fun getPriceCaps(@Path(PRICE_ID) priceId: Int): Maybe<List<PriceCap>>

    @POST("v0/rentals/{id}/actions/send_destination")
    fun sendDestinationToCar(
        @Path("id") id: String,
        @Body body: Map<String, String>
    ): Completable

    /**
     * Suppresses the wildcard Kotlin gives Map<String, Any> values, since Retrofit rejects
     * parameter types containing wildcards.
     */
    @JvmSuppressWildcards
    @POST("v1/rentals/{$RENTAL_ID}/cancelation")
    fun postCancellationReason(@Body body: Map<String, Any>, @Path(
        RENTAL_ID) rentalId: String): Completable

    @GET("v1/rentals/cancelation-reasons")
    fun getCancellationReasonsList(): Single<List<CancellationReason>>


}

/**
 * Renaming one of these changes every template that embeds it.
 */
const val RENTAL_ID = "rentalId"
const val ROLE = "role"
const val PRICE_ID = "priceId"

/*
 * Declares the app's HTTP endpoints for customers, car-sharing, cards, preferences, trip and
 * rental history, marketing and saved addresses as a Retrofit interface returning RxJava Single or
 * Completable types. It also has two helpers: one formats a Double to two decimals, and one turns
 * a stored Address with a single comma-joined address string into the split fields of a
 * SavedAddress.
 */
@file:JvmName("CustomerServiceKt")

package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.JsonObject

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import com.dorbetix.model.database.daos.Address
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Methods returning Completable report only success or failure. Those returning Single emit the
 * body converted to the named type.
 */
interface CustomerService {

    @get:GET("v0/customers")
    val customer: Single<CustomerInfo>

    @GET("v0/carsharing-customers/{customer_id}")
    fun getCarSharingCustomer(
            @Path("customer_id") customerId: String
    ): Single<CarSharingCustomer>

    /**
     * Retrofit rejects parameter types that contain wildcards. Without this, Map<String, Any?>
     * would compile to a wildcard type. Result makes HTTP and network errors arrive as values
     * instead of through onError.
     */
    @JvmSuppressWildcards
    @PUT("v0/carsharing-customers/{customerId}/driver_license/")
    fun postDriverLicense(
            @Path("customerId") customerId: String,
            @Body body: Map<String, Any?>
    ): Single<Result<CustomerInfo>>

    @PATCH("v0/customers/{customerId}/")
    fun sendPin(
            @Path("customerId") customerId: String,
            @Body pin: Map<String, String>
    ): Completable

    @POST("v0/customers/{customer_id}/actions/resend_pin")
    fun resendPin(
            @Path("customer_id") customerId: String
    ): Completable

    ////////////// CARD REGISTRATION /////////////////
    @GET("v0/customers/{customerId}/cards")
    fun getCCList(
            @Path("customerId") customerId: String
    ): Single<List<PaymentDetail>>

    /**
     * role defaults to "customer", but it sits before other required parameters. Callers that omit
     * it must pass lat, lng and service_id by name.
     */
    @GET("v0/customers/{customer_id}/actions/registration_info")
    fun getRegistrationFee(
            @Path("customer_id") customerId: String,
            @Query("role") carGroupFilter: String = "customer",
            @Query("lat") endLatitude: String,
            @Query("lng") endLongitude: String,
            @Query("service_id") serviceId: String
    ): Single<RegistrationInfo>

    ////////////// PASSWORD RESET /////////////////
    @POST("v0/accounts/actions/reset_password")
    fun resetPassword(@Body phone: Map<String, String>): Completable

    /**
     * Sends role "customer" and page_size 50 unless the caller overrides them.
     */
    @GET("v0/services/personalization_radio_stations")
    fun getRadioStations(
            @Query("service") serviceId: String,
            @Query("role") carGroupFilter: String = "customer",
            @Query("page_size") pageSize: Int = 50
    ): Single<RadioStationResponse>

    @POST("v0/customers/{id}/actions/personalize")
    fun setPreferences(
            @Path("id") customerId: String,
            @Body preferences: JsonObject
    ): Completable

    /**
     * The expand query is fixed in the path, so each call requests trips with driver.vehicle
     * expanded.
     */
    @GET("v0/trips?expand=driver.vehicle")
    fun getRideHistory(): Single<List<TripHistory>>

    /**
     * role and descending-id ordering are fixed in the path. Only paging is chosen per call.
     */
    @GET("v0/rentals?role=customer&ordering=-id")
    fun getDriveHistory(
            @Query("page_size") pageSize: Int,
            @Query("page") page: Int
    ): Single<RentalHistoryResponse>

    @POST("v0/rides/{id}/resend_receipt")
    fun emailRideReceipt(
            @Path("id") tripNumber: String
    ): Completable

    @POST("v0/rentals/{id}/actions/send_receipt")
    fun emailDriveReceipt(
            @Path("id") rentalId: String
    ): Completable

    @GET("v1/customers/{customer_id}/referred-by")
    fun getReferrer(
            @Path("customer_id") customerId: String
    ): Single<Referrer>

    @GET("v1/marketing/messages/latest")
    fun getLatestMarketingMessage(): Single<MarketingMessageResponse>

    @POST("v1/customers/{customer_id}/addresses")
    fun createSavedAddress(
            @Path("customer_id") customerId: String,
            @Body body: Map<String, String>
    ): Single<SavedAddress>

    /**
     * currentName identifies the existing address in the URL, so the body can carry new field
     * values, including a different name.
     */
    @PUT("v1/customers/{customer_id}/addresses/{name}")
    fun updateSavedAddress(
            @Path("customer_id") customerId: String,
            @Path("name") currentName: String,
            @Body body: Map<String, String>
    ): Single<SavedAddress>

    @GET("v1/customers/{customer_id}/addresses/{name}")
    fun getSavedAddress(
            @Path("customer_id") customerId: String,
            @Path("name") name: String
    ): Single<SavedAddress>
}

/**
 * "#.00" always gives two decimals and no leading zero below 1: 3.1 gives "3.10" and 0.5 gives
 * ".50". Locale.US keeps '.' as the separator on any device locale.
 */
internal fun Double.formatDecimal(): String {
    return DecimalFormat("#.00", DecimalFormatSymbols(Locale.US)).format(this)
}

////////////// SAVED ADDRESSES /////////////////
fun Address.toSavedAddress(): SavedAddress {
    // Parts are "street, city, state postal, country"
    val parts = address?.split(", ")
            ?: listOf("", "", "", "")
    // Indexing from the end maps "A, B, C D, E" to country E, state C, postal D, city B and street
    // A. Parts between street and city are dropped. With fewer than three parts, lastIndex - 2 is
    // negative and the lookup throws. A null address gives empty strings for every field.
    val country = parts[parts.lastIndex]
    // With a single token such as "C", state and postal are both "C". Any tokens between the first
    // and last are dropped.
    val statePostal = parts[parts.lastIndex - 1].split(" ")
    val state = statePostal.first()
    val postal = statePostal.last()
    val city = parts[parts.lastIndex - 2]
    val street = parts.first()
    // An unnamed address takes its street as the name.
    val name = this.name ?: street
    val type = this.type.toLowerCase()

    return SavedAddress(type, name, street, city, state, postal, country)
}

/*
 * Declares the Retrofit HTTP calls for customer registration: creating a customer, sending and
 * checking a phone code, accepting terms, fetching the payment key, saving a card, finalizing
 * registration, reading promo credit and setting a mailing address. Calls returning Single emit a
 * decoded response body, while Completable calls signal only success or error. Most routes take
 * the customer id as the {customer_id} path segment.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface RegistrationService {

    @POST("v1/customers")
    fun createCustomer(@Body body: MutableMap<String, String>): Single<CustomerInfo>

    @POST("v0/customers/{customer_id}/actions/resend_verification_code")
    fun getPhoneValidationCode(@Body phone: Map<String, String>, @Path("customer_id") customerId: String): Completable

    @POST("v0/customers/{customer_id}/actions/verify_phone_number")
    fun verifyPhoneValidationCode(@Body body: Map<String, String>, @Path("customer_id") customerId: String): Completable

    @POST("v0/customers/{customer_id}/actions/accept")
    fun acceptTOS(@Path("customer_id") customerId: String): Single<CustomerInfo>

    @GET("v1/system/payment/stripe")
    fun getStripeToken(): Single<StripeToken>

    @POST("v1/customers/{customer_id}/cards")
    fun saveCustomerToken(@Path("customer_id") customerId: String, @Body body: Map<String, String>): Completable

    /**
     * Only this body is typed Map<String, Any>, so it can carry non-string values; every other
     * request body maps strings to strings.
     */
    @POST("v0/customers/{customer_id}/actions/finalize_registration")
    fun payRegistration(@Path("customer_id") customerId: String, @Body body: MutableMap<String, Any>): Completable

    @GET("v0/customers/{customer_id}/actions/get_credit_balance")
    fun getPromoBalance(@Path("customer_id") customerId: String): Single<PromoBalance>

    @POST("v0/customers/promo_code/{promocode}/actions/activate")
    fun addPromoCode(@Path("promocode") promocodeId: String): Single<PromoCodeInfo>

    @POST("v0/customers/{customer_id}/mailing_address")
    fun setMailingAddress(@Path("customer_id") customerId: String, @Body address: Map<String, String>): Completable
}

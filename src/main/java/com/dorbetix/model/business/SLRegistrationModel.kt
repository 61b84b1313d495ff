/*
 * Drives account sign-up against a registration service: creating the customer, authenticating,
 * requesting and verifying a phone PIN, tokenizing a payment card with Stripe, accepting terms,
 * setting a mailing address, paying the registration fee and applying promo codes. Progress is
 * saved through the customer profile service, whose account state moves from START through states
 * such as CUSTOMER_CREATED, AUTHENTICATED, PHONE_VALIDATED, STRIPE_VERIFIED, TOKEN_UPDATED and
 * FEE_ACCEPTED as each step succeeds. Most calls return Rx Singles or Completables and map
 * failures to AccountCreationResult statuses. Card tokenization reports through a shared
 * PublishSubject instead, and it needs the Stripe key that is fetched once at construction.
 */
package com.dorbetix.model.business

import android.content.Context
import android.util.Log

import androidx.annotation.RequiresApi

import com.google.gson.Gson
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.services.dorbetix.clients.RNExceptionMessage
import com.dorbetix.model.services.dorbetix.clients.RNExceptionMessage2
import com.dorbetix.model.services.dorbetix.endpoints.AuthResponse
import com.dorbetix.model.services.dorbetix.endpoints.PromoBalance
import com.dorbetix.model.services.dorbetix.endpoints.PromoCodeInfo
import com.dorbetix.model.services.dorbetix.endpoints.RegistrationPromo
import com.dorbetix.model.services.dorbetix.endpoints.RegistrationService
import com.dorbetix.model.services.system.AccountState
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.services.system.FingerprintAuthService
import com.dorbetix.model.util.log
import com.dorbetix.model.util.repeatHandler
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import retrofit2.HttpException

private const val REGISTRATION = "registration"

const val VERIFICATION_CODE = "verification_code"

/**
 * Public body keys that match the literal keys the request bodies below spell out, such as
 * paymentCardToken in saveCustomerToken.
 */
const val PAYMENT_CARD_TOKEN = "paymentCardToken"
const val EMAIL = "email"
const val PASSWORD = "password"
const val FIRST_NAME = "firstName"
const val LAST_NAME = "lastName"
const val PHONE_NUMBER = "phoneNumber"

const val RETRY_COUNT = 5
const val FETCH_DELAY = 1

class SLRegistrationModel(
    private val registrationService: RegistrationService,
    private val customerData: CustomerProfileService,
    private val serviceRegionModel: ServiceRegionModel,
    private val analyticsModel: AnalyticsModel,
    private val authModel: AuthModel,
    private val fpAuthService: FingerprintAuthService,
    private val context: Context

) : RegistrationModel {
    /**
     * Stripe publishable key, set asynchronously by the init block; while it is still null,
     * sendCardToken treats the key as blank and reports a card failure.
     */
    private var apiKey: String? = null
    /**
     * Carries card tokenization outcomes; a PublishSubject does not replay, so observers must
     * subscribe through cardVerificationStatus before calling sendCardToken or they miss the
     * result.
     */
    private val tokenStatus: PublishSubject<AccountCreationStatus> = PublishSubject.create()

    init {
        // Starts fetching the key as soon as the model is built; a failure is only logged, which
        // leaves apiKey null.
        getStripeToken().subscribe(
            { t: String? ->
                apiKey = t
            },
            { t: Throwable -> t.log(this::class.simpleName ?: "Anonymous") }
        )
    }

    override fun createAccountAndSendValidation(account: UserAccount, referrerId: String): Single<AccountCreationResult> {

        Log.d(this::class.simpleName ?: "Anonymous", "createAccountAndSendValidation: $account")

        // Chooses where to resume: with no profile the customer is created first; with a profile
        // but no login the flow authenticates; when logged in it only asks for a new PIN.
        return  if (!customerData.hasCustomerProfile()) {
             registrationService.createCustomer(makeCreateCustomerBody(account, referrerId))
                    .flatMap {
                        customerData.updateCustomerProfile(it.toCustomerProfile())
                        customerData.updateAccountState(AccountState.CUSTOMER_CREATED)
                        authenticateCustomer(account.email, account.password, account.phone)
                    }
                    .onErrorReturn {
                        if (it is HttpException) {
                            val errorBody = it.response()?.errorBody()?.string()
                            val msgObj: String = try {
                                // A body holding both brackets is read as a message array and its
                                // first entry is used, so {"message":["Email taken"]} gives "Email
                                // taken" and {"message":"Bad"} gives "Bad".
                                if (isMessageArray(errorBody ?: "")) {
                                    Gson()
                                            .fromJson(errorBody, RNExceptionMessage::class.java).message.first()
                                } else {
                                    Gson()
                                            .fromJson(errorBody, RNExceptionMessage2::class.java).message
                                }
                            } catch (e: Exception) {
                                it.message ?: ""
                            }
                            AccountCreationResult(AccountCreationStatus.AUTH_FAIL, msgObj)
                        } else {
                            AccountCreationResult(AccountCreationStatus.AUTH_FAIL, it.message ?: "")
                        }
                    }

        } else if (!customerData.loginStatus){
            authenticateCustomer(account.email, account.password, account.phone)
        } else {
            // Unlike the other branches, errors from this request are not mapped and reach the
            // subscriber as errors.
            requestPhoneValidationCode(account.phone)
        }

    }

    override fun verifyPhoneValidationPin(validationCode: String): Single<AccountCreationResult> {

        val customerId = customerData.customerProfile.customerId
        val body = mapOf("verification_code" to validationCode)

        // The state becomes PHONE_VALIDATED only when the verification call completes; any error,
        // whether a network error or a rejected code, becomes PHONE_VERIFICATION_FAIL.
        return registrationService.verifyPhoneValidationCode(body, customerId)
                .subscribeOn(Schedulers.io())
                .toSingle {
                    customerData.updateAccountState(AccountState.PHONE_VALIDATED)
                    AccountCreationResult(AccountCreationStatus.SUCCESS)
                }.onErrorReturn {
                    it.log(this::class.simpleName ?: "Anonymous")
                    AccountCreationResult(AccountCreationStatus.PHONE_VERIFICATION_FAIL)
                }
    }

    override fun requestPhoneValidationCode(phone: String): Single<AccountCreationResult> {
        val body = mapOf("phone_number" to phone)
        // SUCCESS is emitted only once the request completes; errors pass through unmapped.
        return registrationService.getPhoneValidationCode(body, customerData.customerProfile.customerId)
            .toSingleDefault(AccountCreationResult(AccountCreationStatus.SUCCESS))
    }

    override fun isAccountCreated(): Boolean {
        // Any state past START counts as created, including CUSTOMER_CREATED before authentication
        // has succeeded.
        return customerData.accountState != AccountState.START
    }

    override fun getPhoneForAccount(): String {
        return customerData.customerProfile.phone
    }

    override fun enableFingerprintAuth() {
        customerData.setFingerprintUserPermission(true)
    }

    override fun saveEncryptedCredential(value: String) {
        customerData.storePassword(value)
    }

    override fun addPromoCode(code: String): Single<PromoCodeInfo> {
        return registrationService.addPromoCode(code).subscribeOn(Schedulers.io())
    }

    override fun addRegistrationPromoCode(code: String): Single<RegistrationPromo> {
        // The promo is applied first and the balance fetched only afterwards, so the new credit
        // can appear in it. The first credit whose type matches "registration" case-insensitively
        // supplies the coupon; with none, a default RegistrationPromo is returned.
        return registrationService.addPromoCode(code)
                .flatMap { getPromoBalance() }
                .map { balance ->
                    // Look for the credit granted for registration
                    val promotion = balance.credits?.firstOrNull { it.credit_type?.toLowerCase() == "registration" }
                    if (promotion != null) {
                        RegistrationPromo(promotion.coupon_code, true)
                    } else {
                        RegistrationPromo()
                    }
                }
    }

    override fun getPromoBalance(): Single<PromoBalance> {
        return registrationService.getPromoBalance(customerData.customerProfile.customerId)
                .subscribeOn(Schedulers.io())
    }


    /**
     * Returns nothing; the outcome arrives later on tokenStatus, either at once as
     * PAYMENT_CARD_FAIL or after Stripe and the server respond.
     */
    override fun sendCardToken(data: CardData) {
        val card = Card(data.cardNumber,
                data.cardExpMonth,
                data.cardExpYear,
                data.cardCvc,
                data.name,
                data.address1,
                data.address2,
                data.city,
                data.state,
                data.zip,
                "", "")

        val key = apiKey ?: ""

        if (!card.validateCard() || key.isBlank()) {
            tokenStatus.onNext(AccountCreationStatus.PAYMENT_CARD_FAIL)
        } else {
            val stripe = Stripe(context, key)
            createAndSendPaymentCardToken(stripe, card)
        }

    }

    override fun cardVerificationStatus(): PublishSubject<AccountCreationStatus> = tokenStatus

    /**
     * The card number is passed along with the CVC so the number is available to the CVC check;
     * the zero dates only fill the constructor.
     */
    override fun validateCVC(cardNo: String, cvc: String): Boolean = Card(cardNo, 0, 0, cvc).validateCVC()

    override fun validateCardNo(cardNo: String): Boolean = Card(cardNo, 0, 0, "").validateNumber()

    override fun validateExpiry(month: Int, year: Int): Boolean = Card("", month, year, "").validateExpiryDate()

    override fun acceptAgreement(): Completable {
        return registrationService.acceptTOS(customerData.customerProfile.customerId)
                .flatMapCompletable {
                    // Stores the terms version the server reports as last signed, then completes.
                    customerData.updateAgreementVersion(it.last_signed_tos_version)
                    Completable.complete()
                }
    }

    override fun setMailingAddress(address: String): Completable {
        val body = mapOf(
                "mailing_address_display" to address,
                "locale" to "en-US"
        )
        return registrationService.setMailingAddress(customerData.customerProfile.customerId, body)
    }

    override fun payRegistration(): Completable {
        return serviceRegionModel.getCarServices(ServiceType.Drive)
                .flatMapCompletable {services ->
                    val service = services[0]
                    val latLng = service.toLatLng()
                    val body = mutableMapOf<String, Any>(
                            "lat" to latLng.latitude,
                            "lng" to latLng.longitude,
                            "product" to service.product,
                            "service_id" to service.id
                    )
                    registrationService.payRegistration(customerData.customerProfile.customerId, body)
                            .doOnComplete {
                                customerData.updateAcceptedFees(true)
                                customerData.updateAccountState(AccountState.FEE_ACCEPTED)
                            }
                }

    }

    @RequiresApi(23)
    override fun encryptPasswordForFpAuth(password: String) {

        val encryptedPassword = fpAuthService.encryptPassword(password)

        // A null encryption result leaves both the stored credential and the fingerprint
        // permission untouched; otherwise the credential is saved before permission is enabled.
        encryptedPassword?.let {
            saveEncryptedCredential(it)
            enableFingerprintAuth()
        }
    }



    private fun makeCreateCustomerBody(account: UserAccount, referrerId: String): MutableMap<String, String> {
        val body = mutableMapOf(
                "firstName" to account.first,
                "lastName" to account.last,
                "email" to account.email,
                "password" to account.password,
                "phoneNumber" to account.phone
        )

        // The referrer key is sent only when an id was given, so an empty id leaves the body with
        // the five account fields.
        if (referrerId.isNotEmpty())  body["referredBy"] = referrerId

        return body
    }

    private fun createAndSendPaymentCardToken(stripe: Stripe, card: Card) {
        stripe.createToken(card, object : TokenCallback {
            override fun onSuccess(token: Token?) {
                if (token != null) {
                    // STRIPE_VERIFIED is recorded as soon as Stripe returns a token, before the
                    // server has stored it.
                    customerData.updateAccountState(AccountState.STRIPE_VERIFIED)
                    val newToken = token.id
                    saveCustomerToken(newToken)
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                            {
                                // SUCCESS is emitted before the state becomes TOKEN_UPDATED, so an
                                // observer reacting at once may still read STRIPE_VERIFIED.
                                tokenStatus.onNext(AccountCreationStatus.SUCCESS)
                                customerData.updateAccountState(AccountState.TOKEN_UPDATED)
                            },
                            {
                                 tokenStatus.onNext(AccountCreationStatus.PAYMENT_CARD_FAIL)
                                 it.log(this::class.simpleName ?: "Anonymous")
                            }
                        )
                } else {
                    // A callback without a token is reported as STRIPE_FAIL, unlike Stripe errors,
                    // which report PAYMENT_CARD_FAIL.
                    tokenStatus.onNext(AccountCreationStatus.STRIPE_FAIL)
                }
            }

            override fun onError(error: Exception?) {
                tokenStatus.onNext(AccountCreationStatus.PAYMENT_CARD_FAIL)
            }
        })
    }

    private fun authenticateCustomer(email: String, password: String, phone: String): Single<AccountCreationResult> {
        return authModel.getAuthToken(email, password)
                .map {
                    // The thrown message is matched again in onErrorReturn below to choose
                    // CUSTOMER_CREATE_FAIL.
                    if (it.authToken.isEmpty()) {
                        throw IllegalStateException("Failed to get auth token")
                    } else {
                        authModel.refreshToken()
                        // After refreshing, the token kept is the one read from the stored auth
                        // profile, not the one just returned by getAuthToken.
                        AuthResponse(customerData.getAuthProfile().authToken)
                    }

                }
                .flatMap {
                    customerData.updateAuthToken(it.authToken)
                    customerData.updateAccountState(AccountState.AUTHENTICATED)
                    requestPhoneValidationCode(phone)
                }.onErrorReturn {
                    it.log(this::class.simpleName ?: "Anonymous")
                    // Every other error, including a failed getAuthToken request or PIN request,
                    // becomes PHONE_REQUEST_PIN_FAIL.
                    if (it.message?.contains("Failed to get auth token") == true) {
                        AccountCreationResult(AccountCreationStatus.CUSTOMER_CREATE_FAIL)
                    } else {
                        AccountCreationResult(AccountCreationStatus.PHONE_REQUEST_PIN_FAIL)
                    }

                }
    }

    private fun getStripeToken(): Single<String> {
        // Poll the endpoint until it returns a non-blank publishable key
        return registrationService.getStripeToken()
                .repeatWhen { repeatHandler(it, 5, 1) }
                .takeUntil { !it.publishableKey.isNullOrBlank() }
                .lastOrError()
                .map {
                    it.publishableKey
                }
    }

    private fun saveCustomerToken(token: String): Completable {
        val body = mapOf("paymentCardToken" to token)
        return registrationService.saveCustomerToken(customerData.customerProfile.customerId, body)
                .subscribeOn(Schedulers.io())
    }


    private fun  isMessageArray(str: String): Boolean{
       return str.contains("[") && str.contains("]")
    }

    /**
     * Blocks the calling thread until the flow finishes; the work is subscribed on the io
     * scheduler, and any error becomes CUSTOMER_CREATE_FAIL. The initial SUCCESS value is always
     * replaced by the result.
     */
    fun createAccountValidation(account: UserAccount): AccountCreationResult {
        var result = AccountCreationResult(AccountCreationStatus.SUCCESS)

        result = createAccountAndSendValidation(account)
            .subscribeOn(Schedulers.io())
            .onErrorReturn {
                AccountCreationResult(AccountCreationStatus.CUSTOMER_CREATE_FAIL)
            }
            .blockingGet()

        return result
    }
}

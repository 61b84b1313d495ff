/*
 * Declares the registration operations: synchronous checks of card number, CVC and expiry, and
 * reactive calls for account creation, phone validation, agreement, mailing address, payment and
 * promo codes. Single calls yield one result, Completable calls report only success or failure,
 * and card verification status arrives as an Observable stream.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.PromoBalance
import com.dorbetix.model.services.dorbetix.endpoints.PromoCodeInfo
import com.dorbetix.model.services.dorbetix.endpoints.RegistrationPromo

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface RegistrationModel {
    fun getPromoBalance(): Single<PromoBalance>

    fun validateCardNo(cardNo: String): Boolean

    /**
     * Takes the card number as well as the CVC, so an implementation can check the CVC against the
     * card.
     */
    fun validateCVC(cardNo: String, cvc: String): Boolean

    fun validateExpiry(month: Int, year: Int): Boolean

    fun cardVerificationStatus(): Observable<AccountCreationStatus>

    /**
     * Returns nothing, so the caller gets no result from this call itself.
     */
    fun sendCardToken(data: CardData)

    /**
     * referrerId may be omitted by callers, since it has a default.
     */
    fun createAccountAndSendValidation(account: UserAccount, referrerId: String = ""): Single<AccountCreationResult>

    fun isAccountCreated(): Boolean

    fun acceptAgreement(): Completable

    fun setMailingAddress(address: String): Completable

    fun getPhoneForAccount(): String

    fun payRegistration(): Completable

    fun requestPhoneValidationCode(phone: String): Single<AccountCreationResult>

    fun verifyPhoneValidationPin(validationCode: String): Single<AccountCreationResult>

    fun enableFingerprintAuth()

    fun addPromoCode(code: String): Single<PromoCodeInfo>

    fun addRegistrationPromoCode(code: String): Single<RegistrationPromo>

    fun saveEncryptedCredential(value: String)

    fun encryptPasswordForFpAuth(password: String)
}

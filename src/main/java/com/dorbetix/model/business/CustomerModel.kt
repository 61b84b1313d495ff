/*
 * Defines the customer-facing operations: profile and account lookups, trip history and receipts,
 * saved addresses, license and PIN checks, notifications and broadcasts, and flags for app reviews
 * and first-time screens. Results that take time come back as RxJava Single, Maybe, Completable or
 * Observable, while cached values and flags are plain synchronous getters.
 */
package com.dorbetix.model.business

import com.google.android.gms.maps.model.LatLng
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.database.daos.DriveReceipt
import com.dorbetix.model.database.daos.RideReceipt
import com.dorbetix.model.services.dorbetix.channels.BroadcastChannelMessage
import com.dorbetix.model.services.dorbetix.channels.CustomerChannelMessage
import com.dorbetix.model.services.dorbetix.endpoints.LicenseInfo
import com.dorbetix.model.services.dorbetix.endpoints.PaymentDetail
import com.dorbetix.model.services.dorbetix.endpoints.Personalization
import com.dorbetix.model.services.dorbetix.endpoints.RadioStation
import com.dorbetix.model.services.dorbetix.endpoints.RegistrationInfo
import com.dorbetix.model.services.dorbetix.endpoints.SavedAddress
import com.dorbetix.model.services.system.AccountState
import com.dorbetix.model.services.system.CustomerProfile

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

import java.util.Date

import kotlin.Pair

interface CustomerModel {
    /**
     * Returns at once and may give null, unlike getCustomerProfile and currentCustomerProfile,
     * which deliver a CustomerProfile through a Single.
     */
    fun getCachedCustomerProfile(): CustomerProfile?
    fun clearState()
    fun getCustomerProfile(): Single<CustomerProfile>

    fun currentCustomerProfile(): Single<CustomerProfile>

    fun getAndIncrementMaxStarRatingCount(): Int

    fun observeCustomerEvents(): Observable<CustomerChannelMessage>

    fun getLatestNotification(): Single<BroadcastChannelMessage>

    val accountStatus: AccountState
    fun getAccountProfile(): Single<AccountProfile>
    /**
     * Maybe allows completion with no LicenseInfo, so subscribers must handle the empty case as
     * well as success and error.
     */
    fun getLicenseInfo(): Maybe<LicenseInfo>
    fun getRegistrationFee(): Single<RegistrationInfo>
    /**
     * pageSize and page select one slice of trips, and the result pairs the Pagination data with
     * that slice's TripHistoryData list.
     */
    fun getMyTrips(pageSize: Int, page: Int): Single<Pair<Pagination, List<TripHistoryData>>>
    fun getReferrer(): Single<String>
    fun listenToNotifications()
    /**
     * Messages for the given LatLng arrive as a stream over time rather than as a single value.
     */
    fun observeBroadcasts(latLng: LatLng): Observable<BroadcastChannelMessage>
    /**
     * Attempts to persist the changes. If there was an error an erroring Completable will be returned.
     */
    fun verifyLicense(licenseNumber: String?, state: String?, dob: Date?, expiryDate: Date?): Completable
    fun sendPin(pin: String): Completable
    fun resendPin(): Completable
    fun getScheduledRides(): Single<List<TripHistoryData>>
    fun getScheduledRentals(): Single<List<TripHistoryData>>
    fun hasFingerprintAuthPermission(): Boolean
    fun isFirstPaidDrive(): Boolean
    /**
     * Delivers a list of PaymentDetail entries rather than a Boolean.
     */
    fun isPaymentUpdateNeeded(): Single<List<PaymentDetail>>
    fun getRadioStations(serviceId: String): Single<List<RadioStation>>
    /**
     * Update and create share one signature: each takes an AddressType alongside the SavedAddress
     * and emits a SavedAddress.
     */
    fun updateSavedAddress(savedAddress: SavedAddress, addressType: AddressType): Single<SavedAddress>
    fun createSavedAddress(savedAddress: SavedAddress, addressType: AddressType): Single<SavedAddress>
    fun getObservableOutageBannerStatus(): Observable<Boolean>
    fun setHasReviewedApp()
    fun hasReviewedApp(): Boolean
    /**
     * rating is nullable, so an implementation must also decide the criteria when no rating is
     * given.
     */
    fun meetsReviewCriteria(rating: Int?): Boolean
    fun isReviewPromptWithinWindow(): Boolean
    fun hasSeenDriveFtue(): Boolean
    fun hasSeenRideFtue(): Boolean
    fun hasSeenUARideFtue(): Boolean
    fun hasSeenUADriveFtue(): Boolean
    fun hasRegisteredRide(): Boolean
    fun getRideReceipt(id: String): Single<RideReceipt>
    /**
     * Overloaded with getDriveReceipt(String): an Int rental id yields a Receipt, a String id
     * yields a DriveReceipt, and the argument type chooses which.
     */
    fun getDriveReceipt(rentalId: Int): Single<Receipt>
    fun loadNewTripHistory(): Observable<List<TripHistoryData>>
    fun loadMoreDriveHistory(pageSize: Int, page: Int): Single<List<TripHistoryData>>
    fun emailRideReceipt(id: String): Completable
    fun emailDriveReceipt(id: String): Completable
    fun getDriveReceipt(id: String): Single<DriveReceipt>
    /**
     * Overloaded by arity: this version takes no input, while resetPassword(phone) takes a phone
     * number.
     */
    fun resetPassword(): Completable
    fun isNewVersion(currentVersion: Int): Boolean
    /**
     * Maybe lets the call finish without emitting a Personalization.
     */
    fun setPreferences(personalization: Personalization): Maybe<Personalization>
    fun getSavedAddress(addressType: AddressType): Single<SavedAddress>
    fun resetPassword(phone: String): Completable
}

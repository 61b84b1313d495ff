/*
 * Drives the account screen by loading the customer's account profile at construction and pushing
 * it to the view through a replaying stream. Password-reset and PIN-resend requests emit a tag on
 * a dialog stream, which the view turns into text via the title and message lookups. The phone
 * number from the latest profile fills those messages. Home and work addresses are cached when
 * their singles succeed or when a new address is saved, and those caches decide click and update
 * behaviour.
 */
package com.dorbetix.dorbetix.workflows.profile

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.AccountProfile
import com.dorbetix.model.business.AddressModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.SharedModel
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.services.system.CustomerProfile
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class MyAccountPresenter(
        private val customerModel: CustomerModel,
        private val androidModel: AndroidModel,
        addressModel: AddressModel,
        private val sharedModel: SharedModel,
        handler: MyAccountEvents
) : BasePresenter<MyAccountEvents>(handler) {
    /**
     * Replays the latest profile to each new subscriber, so a view that subscribes late still gets
     * the loaded profile.
     */
    val updateProfile = BehaviorSubject.create<AccountProfile>()
    /**
     * Emits RESET_PASSWORD or RESET_PIN, which the view passes back as the tag for the dialog
     * lookups.
     */
    val infoDialog = PublishSubject.create<String>()
    private var homeAddress: Address? = null
    private var workAddress: Address? = null

    /**
     * Passes the cached address, which stays null until the matching single succeeds or
     * onAddressSaved runs.
     */
    fun onSavedAddressClick(addressType: AddressType) {
        handler.onSavedAddressClick(
                addressType,
                when (addressType) {
                    AddressType.Home -> homeAddress
                    AddressType.Work -> workAddress
                    else -> null
                }
        )
    }
    /**
     * The cache is filled only when something subscribes to this single.
     */
    val homeAddressSingle = addressModel.getAddressByType(AddressType.Home.name)
                                        .doOnSuccess{ homeAddress = it }
    val workAddressSingle = addressModel.getAddressByType(AddressType.Work.name)
                                        .doOnSuccess{ workAddress = it }
    /**
     * Stays empty until a profile arrives, so dialog messages built earlier are formatted with an
     * empty phone.
     */
    private var phone = ""

    /**
     * This block must stay below the phone declaration, because Kotlin runs initializers in order
     * and a synchronous emission would otherwise be overwritten by the empty initializer.
     */
    init {
        updateProfile()
    }

    fun getCachedProfile(): CustomerProfile? {
        return customerModel.getCachedCustomerProfile()
    }

    fun updateProfile() {
        addDisposables(
            customerModel.getAccountProfile().subscribe(
                { accountProfile ->
                    updateProfile.onNext(accountProfile)
                    // Kept for getMessageForDialog, which formats it into the reset messages.
                    phone = accountProfile.phone
                },
                { e -> log(
                        e,
                        this::class.simpleName ?: "Anonymous",
                        "getAccountProfile failed" ) }
            )
        )
    }

    fun resetPassword() {
        customerModel.resetPassword().subscribe(
                { infoDialog.onNext(RESET_PASSWORD) },
                { e -> log(e, this::class.simpleName ?: "Anonymous", "resetPassword failed") }
        )
    }

    fun resendPin() {
        customerModel.resendPin().subscribe(
                { infoDialog.onNext(RESET_PIN) },
                { e -> log(e, this::class.simpleName ?: "Anonymous", "resendPin failed") }
        )
    }

    /**
     * Any tag other than the two constants yields an empty title.
     */
    fun getTitleForDialog(tag: String) : String = when (tag) {
        RESET_PASSWORD -> androidModel.getString(R.string.account_password_reset_header)
        RESET_PIN -> androidModel.getString(R.string.empty_string)
        else -> ""
    }

    fun getMessageForDialog(tag: String) : String = when (tag) {
        // The phone is the format argument, so the message reflects the last profile loaded.
        RESET_PASSWORD -> androidModel.getString(R.string.account_password_reset_message, phone)
        RESET_PIN -> androidModel.getString(R.string.account_pin_reset_message, phone)
        else -> ""
    }

    fun sendEmail() {
        val emailAddress = androidModel.getString(R.string.account_email_address)
        val emailSubject = androidModel.getString(R.string.account_email_subject)
        val emailBody = androidModel.getString(R.string.account_email_body)

        androidModel.launchEmailClient(emailAddress, emailSubject, emailBody)
    }

    /**
     * Types other than Home and Work return early, and a type that already has a cached address
     * does nothing.
     */
    fun updateStoredAddress(type: AddressType, function: (String) -> Unit) {
        val address = when (type) {
            AddressType.Home -> homeAddress
            AddressType.Work -> workAddress
            else -> return
        }

        // Only asks for an address when none is stored for this type yet
        if (address == null) {
            sharedModel.onUpdateAddress(
                type,
                function,
                { newAddress: Address -> onAddressSaved(type, newAddress) }
            )
        }
    }

    fun onAddressSaved(type: AddressType, newAddress: Address) {
        // Types other than Home and Work are ignored and leave both caches unchanged.
        when (type) {
            AddressType.Home -> homeAddress = newAddress
            AddressType.Work -> workAddress = newAddress
            else -> {}
        }
    }
}

/**
 * Each constant is both the infoDialog payload and the key matched by the dialog lookups.
 */
internal const val RESET_PASSWORD = "reset_password"
internal const val RESET_PIN = "reset_pin"

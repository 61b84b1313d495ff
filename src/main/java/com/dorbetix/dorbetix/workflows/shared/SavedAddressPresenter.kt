/*
 * Backs a screen where the user searches for a place and saves it as the address of one fixed
 * type. Typed text goes to getAddresses, which pushes predictions into the address subject.
 * selectAddress turns a chosen place into newAddress and publishes its text. save then sends
 * newAddress to the server and, only on success, stores it locally, tells the handler and closes
 * the screen. Stored local addresses are loaded into defaultAddress once, when the presenter is
 * built.
 */
package com.dorbetix.dorbetix.workflows.shared

import android.util.Log

import androidx.annotation.VisibleForTesting

import com.dorbetix.model.business.AddressModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.UserLocationAddress
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.services.dorbetix.endpoints.toSavedAddress
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

class SavedAddressPresenter(val addressType: AddressType,
                            var savedAddress: Address?,
                            private val addressModel: AddressModel,
                            private val locationModel: LocationModel,
                            private val customerModel: CustomerModel,
                            handler: Events
) : BasePresenter<SavedAddressPresenter.Events>(handler)  {

    interface Events{
        fun onAddressSaved(type: AddressType, newAddress: Address)
    }

    /**
     * Read once at construction and may be null.
     */
    val userLocation: UserLocationAddress? = locationModel.getUserLocation()

    /**
     * A BehaviorSubject replays the latest prediction list to each new subscriber, so a view that
     * subscribes later still gets the current results.
     */
    val address = BehaviorSubject.create<List<Address>>()
    val addressText = BehaviorSubject.create<String>()

    /**
     * Stays empty until the local lookup in init emits, and stays empty if that lookup fails.
     */
    private var defaultAddress: List<Address> = listOf()

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var newAddress: Address? = null

    /**
     * Holds the pending prediction request so that a newer query or onDetach can cancel it.
     */
    private var autocompleteDisposable: Disposable? = null

    init {
        // The result arrives on the main thread. A failure is only logged and leaves
        // defaultAddress empty.
        addressModel.getLocalAddress()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    defaultAddress = it
                }, {
                    it.log(this::class.simpleName ?: "Anonymous", "No stored addresses")
                })
    }

    override fun onDetach() {
        super.onDetach()

        // Stops a pending prediction request from pushing results into address after the view is
        // gone.
        autocompleteDisposable?.dispose()
    }

    fun selectAddress(address: Address) {
        // The copy keeps the place's name, text and coordinates but sets the id to 0L and takes
        // this presenter's addressType name, so a saved record always carries the type the
        // presenter was built for.
        newAddress = Address(
                0L,
                address.name,
                address.address,
                address.lat,
                address.lng,
                addressType.name)
        // Publishes the chosen place's toString() text for display.
        addressText.onNext(address.toString())
    }

    /**
     * Does nothing until selectAddress has set newAddress. The local copy is written, and the
     * screen closes, only after the server call succeeds, so a failed lookup or request leaves the
     * local store unchanged and the screen open.
     */
    fun save(){
        newAddress?.let { tempAddressLocal ->

            // An existing address of this type is updated on the server, otherwise a new one is created
            addressModel.getAddressByType(addressType.name)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ address ->
                        customerModel.updateSavedAddress(tempAddressLocal.toSavedAddress(), addressType)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    // The local insert, handler callback, savedAddress update and
                                    // closing of the screen all run only after the server accepts
                                    // the update.
                                    addressModel.insertAddress(tempAddressLocal)
                                    handler.onAddressSaved(addressType, tempAddressLocal)
                                    savedAddress = tempAddressLocal
                                    handleBack()
                                },{
                                    Log.e(this::class.simpleName ?: "Anonymous", "Unable to update address: ${it.message}")
                                })
                    }, {
                        // If the local lookup fails, nothing is sent to the server.
                        Log.e(this::class.simpleName ?: "Anonymous", "Unable to retrieve addr from dao: ${it.message}")
                    }, {
                        // When the lookup completes without a value, no address of this type is
                        // stored yet, so a create request is sent instead of an update.
                        customerModel.createSavedAddress(tempAddressLocal.toSavedAddress(), addressType)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    addressModel.insertAddress(tempAddressLocal)
                                    handler.onAddressSaved(addressType, tempAddressLocal)
                                    savedAddress = tempAddressLocal
                                    handleBack()
                                }, {
                                    it.log(this::class.simpleName ?: "Anonymous")
                                })
                    })
        }
    }

    fun getAddresses(input: String){
        // Empty input leaves the previous request and the last predictions untouched.
        if(input.isNotEmpty()){
            // Disposing the earlier request keeps a slow, older response from overwriting
            // predictions for newer text.
            autocompleteDisposable?.dispose()

            autocompleteDisposable = locationModel.getAutocompletePredictions(input)
                    .subscribe({ places ->
                        address.onNext(places.map { it.toAddress() })
                    }, {
                        it.log(this::class.simpleName ?: "Anonymous", "Unable to get autocomplete predictions")
                    })
        }
    }

}

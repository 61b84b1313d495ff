/*
 * Looks up a customer's saved address of a given type and passes its text to one callback.
 * Separately, it resolves that text through autocomplete predictions, stores the first match as an
 * address row and passes that row to a second callback. Failures at either step are only logged.
 * Place.toAddress builds the stored row from the place's name, address text and coordinates.
 */
package com.dorbetix.model.business

import android.annotation.SuppressLint
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.services.dorbetix.endpoints.SavedAddress
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.google.android.gms.location.places.Place

/**
 * Service layer implementation of SharedModel
 */
class SLSharedModel constructor(
        private val customerModel: CustomerModel,
        private val addressModel: AddressModel,
        private val locationModel: LocationModel
): SharedModel {

    /**
     * The disposable is dropped, so the lookup runs to completion even if the caller goes away.
     */
    @SuppressLint("CheckResult")
    override fun onUpdateAddress(type: AddressType, function: (String) -> Unit, function2: (Address) -> Unit) {
        customerModel.getSavedAddress(type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // updateDao starts first, but its lookup is subscribed on the io
                            // scheduler. Its callback therefore usually arrives after function,
                            // and it is not moved to the main thread.
                            updateDao(it, type, function2)
                            function(it.toString())
                        },
                        {
                            Log.e(this::class.simpleName ?: "Anonymous", "Unable to retrieve address type: $type -- ${it.message}")
                        })
    }

    @SuppressLint("CheckResult")
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private fun updateDao(savedAddress: SavedAddress, type: AddressType, onAddress: (Address) -> Unit) {
        // The saved address's string form is the autocomplete query. If there are no predictions,
        // nothing is inserted and onAddress is never called.
        locationModel.getAutocompletePredictions(savedAddress.toString())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { it.firstOrNull()?.toAddress(type)?.let { address -> addressModel.insertAddress(address); onAddress(address) } },
                        { Log.e(this::class.simpleName ?: "Anonymous", "Unable to resolve Address: ${it.message}") }
                )
    }

}

/**
 * Converts a [Place] to an [Address] for use in the database.
 */
fun Place.toAddress(addressType: AddressType = AddressType.Local) = Address(
        0L,
        name = name.toString(),
        address = "${address}",
        lat = latLng.latitude,
        lng = latLng.longitude,
        type = addressType.toString())

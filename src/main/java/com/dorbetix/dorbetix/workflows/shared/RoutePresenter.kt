/*
 * Drives route entry. The user picks a source and a destination either by typing, which fetches
 * autocomplete predictions, or by tapping a saved home or work address. Unless isDrive is set,
 * ServiceRegionModel checks each pick against service regions. A valid pick updates the field text
 * and calls checkRoute, which publishes RouteDetails into the shared routeDetails subject and
 * calls onRouteEntered once both ends are known. The view reads the address list, texts, errors
 * and focus requests from the public subjects. The selected field decides which end typing,
 * caching and errors apply to, so setSelected must precede getAddresses or selectAddress for the
 * intended end.
 */
package com.dorbetix.dorbetix.workflows.shared

import com.google.android.gms.location.places.Place
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.dorbetix.model.business.AddressModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.RideRegionType
import com.dorbetix.model.business.RouteDetails
import com.dorbetix.model.business.ServiceRegionModel
import com.dorbetix.model.business.ServiceType
import com.dorbetix.model.business.SharedModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.services.dorbetix.endpoints.Restriction
import com.dorbetix.model.util.letBoth
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.PresenterKey
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * Builds a new Address with id 0 from the place's name, address text and coordinates, plus the
 * type's string form, which is Local unless another type is given.
 */
fun Place.toAddress(addressType: AddressType = AddressType.Local) =
        Address(
            0L,
            name.toString(),
            address.toString(),
            latLng.latitude,
            latLng.longitude,
            addressType.toString()
        )

class RoutePresenter(
    val isEdit: Boolean = false,
    val isDrive: Boolean,
    private val routeDetails: BehaviorSubject<RouteDetails>,
    private val addressModel: AddressModel,
    val regionModel: ServiceRegionModel,
    private val locationModel: LocationModel,
    val analyticsModel: AnalyticsModel,
    private val sharedModel: SharedModel,
    handler: Events
) : RouteViewEventLogger, BasePresenter<RoutePresenter.Events>(handler) {

    // Marks which end is being edited. None falls into else branches: getAddresses caches nothing,
    // and selectAddress logs an error but still runs checkRoute.
    enum class Selected {Src, Dst, None}

    // User data
    private var home: Address? = null
    // Set by onAddressSaved or when homeAddressSingle or workAddressSingle succeeds; while null, a
    // tap on that saved address is passed to the handler instead.
    private var work: Address? = null

    // Business data
    private var selected = Selected.Dst
    // Both ends start from whatever route the shared subject held at construction, and either may
    // be null; getAddresses clears the end being typed and selectAddress refills it.
    private var src = routeDetails.value?.src
    private var dst = routeDetails.value?.dst

    // Autocomplete
    private var autocompleteDisposable: Disposable? = null

    // Address selector addressLists for switching views
    private var srcAddressesCache: List<Address> = listOf()
    // Holds the last predictions for each end, so switching focus while the field has text shows
    // them again without a new query.
    private var dstAddressesCache: List<Address> = listOf()
    // Shown when the field is blank. The source list stays empty, while the destination list is
    // filled in init from getLocalAddress.
    private var srcDefaultAddresses: List<Address> = listOf()
    private var dstDefaultAddresses: List<Address> = listOf()

    // Shared data triggers
    val addresses = BehaviorSubject.createDefault<List<Address>>(listOf())
    // Field texts replay their latest value to a new subscriber.
    val srcText = BehaviorSubject.create<String>()
    val dstText = BehaviorSubject.create<String>()
    // Errors and focus requests are one-off events, so subscribers that arrive later miss them.
    val srcError = PublishSubject.create<Boolean>()
    val dstError = PublishSubject.create<Boolean>()
    val initialFocusedView = PublishSubject.create<Int>()

    interface Events {
        fun onRouteEntered()
        fun onSavedAddressClick(addressType: AddressType)
    }

    // The doOnSuccess side effect runs only when something subscribes, and the presenter never
    // subscribes here, so home stays null until a subscriber does.
    val homeAddressSingle =
        addressModel.getAddressByType(AddressType.Home.name)
            .doOnSuccess { home = it }

    val workAddressSingle =
        addressModel.getAddressByType(AddressType.Work.name)
            .doOnSuccess { work = it }

    // Seeds both field texts from the starting route, preferring the name, then the address, then
    // an empty string.
    init {
        srcDefaultAddresses = listOf()

        srcText.onNext(src?.name ?: src?.address ?: "")
        dstText.onNext(dst?.name ?: dst?.address ?: "")

        // dstDefaultAddresses is replaced on each emission; until the first one arrives, blank
        // destination input shows an empty list.
        addressModel.getLocalAddress().subscribe { addresses ->
            dstDefaultAddresses = addresses
        }
    }

    override fun onDetach() {
        super.onDetach()
        autocompleteDisposable?.dispose()
    }

    override fun onAttach() {
        super.onAttach()

        // For rides only, re-checks both ends of the incoming route when the view attaches, so the
        // view flags stored ends that fall outside a service region. Pickup and drop-off use
        // different region types.
        if (!isDrive) {
            // Ensure source address is valid
            routeDetails.value?.src?.latLng()?.let { latLng ->
                addDisposable(regionModel.getClosestMarket(latLng)
                    .flatMap { market ->
                        val service = market.services.first { service -> service.type == ServiceType.Ride.value }
                        regionModel.isValidRideLocation(latLng, market.id, service.serviceId, RideRegionType.Pickup.value)
                    }.subscribe(
                        { valid ->
                            // Not valid means the location was not found in a service region
                            srcError.onNext(!valid)
                        },
                        { error ->
                            error.log(this::class.simpleName ?: "Anonymous")
                        }
                    ))
            }

            // Ensure destination address is valid
            routeDetails.value?.dst?.latLng()?.let { latLng ->
                addDisposable(regionModel.getClosestMarket(latLng)
                    .flatMap { market ->
                        val service = market.services.first { service -> service.type == ServiceType.Ride.value }
                        // Runs the same check as for the source but with the drop-off region type,
                        // and the result sets dstError.
                        regionModel.isValidRideLocation(latLng, market.id, service.serviceId, RideRegionType.DropOff.value)
                    }.subscribe(
                        { valid ->
                            // Not valid means the location was not found in a service region
                            dstError.onNext(!valid)
                        },
                        { error ->
                            error.log(this::class.simpleName ?: "Anonymous")
                        }
                    ))
            }
        }
    }

    // Deletes by the type's name only; the in-memory home and work fields are not cleared here.
    fun removeAddress(type: AddressType) {
        addressModel.deleteAddressByType(type.name)
    }

    // region Change Selected Address
    fun setSelected(selected: Selected, text: String) {
        // Switching focus clears the other end's error. It then shows either the defaults or the
        // cached predictions, depending on whether the text is blank. None only updates the field.
        this.selected = selected

        when (selected) {
            Selected.Src -> {
                dstError.onNext(false)

                if (text.isBlank()) {
                    addresses.onNext(srcDefaultAddresses)
                } else {
                    addresses.onNext(srcAddressesCache)
                }
            }
            Selected.Dst -> {
                srcError.onNext(false)

                if (text.isBlank()) {
                    addresses.onNext(dstDefaultAddresses)
                } else {
                    addresses.onNext(dstAddressesCache)
                }
            }
            else -> {}
        }
    }
    //endregion

    // region Autocomplete
    fun getAddresses(input: String) {
        // Captures the end at call time, so an async result is cached for that end even if focus
        // moves before it arrives.
        val selected = this.selected

        // Cancels any pending query, so only predictions for the latest input arrive.
        autocompleteDisposable?.dispose()

        // Clear selected
        when (selected) {
            // Typing invalidates the chosen address for this end, so checkRoute cannot complete
            // the route until a new address is picked.
            Selected.Src -> {
                src = null
            }
            Selected.Dst -> {
                dst = null
            }
            else -> {}
        }

        if (input.isBlank()) {
            // Show default addresses
            val addressSet = when (selected) {
                Selected.Src -> srcDefaultAddresses
                Selected.Dst -> dstDefaultAddresses
                else -> listOf()
            }

            addresses.onNext(addressSet)
        } else {
            // Get predictions of input
            autocompleteDisposable = locationModel.getAutocompletePredictions(input).subscribe({ predictions ->
                val addressSet = predictions.map {
                    it.toAddress()
                }

                // Cache found predictions
                when (selected) {
                    Selected.Src -> srcAddressesCache = addressSet
                    Selected.Dst -> dstAddressesCache = addressSet
                    else -> Log.e(this::class.simpleName ?: "Anonymous", "Unexpected selected address: $selected")
                }

                // Only publish the found addresses if the selection has not changed
                if (selected == this.selected) {
                    addresses.onNext(addressSet)
                }
            }, { error ->
                error.log(this::class.simpleName ?: "Anonymous")
            })
        }
    }

    // Validates the pick for the end that is focused at call time. It then either commits the pick
    // and tries to complete the route, or shows the error, blanks the field and restores that
    // end's defaults.
    fun selectAddress(address: Address) {
        val selected = this.selected
        // The field text comes from address.toString(), not from the name-then-address rule used
        // in init.
        val selectedText = address.toString()
        // This click is logged under the same label whichever end is being set.
        analyticsModel.onClick(PresenterKey.EDIT_ROUTE.analyticsName, "searched_destination")

        // Drive mode accepts every pick without a region check.
        val validDestination = if (isDrive) {
            Single.just(true)
        } else {
            regionModel.isInServiceRegion(
                address,
                ServiceType.Ride,
                // Source addresses are checked without restriction
                if (selected == Selected.Src) Restriction.Unrestricted else null
            )
        }.observeOn(AndroidSchedulers.mainThread()).subscribe { valid ->
            if (valid) {
                when (selected) {
                    Selected.Src -> {
                        src = address
                        srcText.onNext(selectedText)
                    }
                    Selected.Dst -> {
                        dst = address
                        dstText.onNext(selectedText)
                    }
                    else ->
                        Log.e(this::class.simpleName ?: "Anonymous", "Unexpected selected address: $selected")
                }

                // Committing one end can complete the route: if the other end is already set,
                // checkRoute publishes the route and notifies the handler at once.
                checkRoute()
            } else {
                // Display error for selected address
                when (selected) {
                    Selected.Src -> {
                        srcError.onNext(true)
                        srcText.onNext("")
                        addresses.onNext(srcDefaultAddresses)
                    }
                    Selected.Dst -> {
                        dstError.onNext(true)
                        dstText.onNext("")
                        addresses.onNext(dstDefaultAddresses)
                    }
                    else -> {}
                }
            }
        }

        addDisposable(validDestination)
    }
    //endregion

    //region Modify and Use Route
    fun onSavedAddressClick(addressType: AddressType) {
        // A saved address goes through selectAddress like a typed one, so it is region-checked for
        // the focused end. If no address is saved, the handler is asked instead.
        when (addressType) {
            AddressType.Home -> {
                analyticsModel.onClick(PresenterKey.EDIT_ROUTE.analyticsName, "home_address")

                if (home != null) {
                    selectAddress(home as Address)
                } else {
                    handler.onSavedAddressClick(addressType)
                }
            }
            AddressType.Work -> {
                analyticsModel.onClick(PresenterKey.EDIT_ROUTE.analyticsName, "work_address")

                if (work != null) {
                    selectAddress(work as Address)
                } else {
                    handler.onSavedAddressClick(addressType)
                }
            }
            else -> Log.w(this::class.simpleName ?: "Anonymous", "unexpected AddressType $addressType")
        }
    }

    // Publishes the route even when an end is null, stores the destination as a local address only
    // if it is non-null, and always notifies the handler. checkRoute does all of this only when
    // both ends exist.
    fun setRoute() {
        routeDetails.onNext(RouteDetails(src, dst))
        dst?.let { safeDst -> addressModel.insertLocalAddress(safeDst) }
        handler.onRouteEntered()
    }

    fun checkRoute() : Boolean {
        var isValidRoute = false

        // isValidRoute is set only inside this block, so the method returns true only if the block
        // ran with both ends.
        letBoth(src, dst) { safeSrc, safeDst ->
            routeDetails.onNext(RouteDetails(safeSrc, safeDst))
            addressModel.insertLocalAddress(safeDst)
            handler.onRouteEntered()
            isValidRoute = true
        }

        return isValidRoute
    }
    //endregion

    //region Modify Saved Address
    @VisibleForTesting
    fun focusOnId(idResource: Int) {
        // Emits a view id for the view to focus; current subscribers receive it.
        initialFocusedView.onNext(idResource)
    }

    override fun closePressed() {
        // Each RouteViewEventLogger callback here only logs a click under the edit-route analytics
        // key with its own label.
        analyticsModel.onClick(PresenterKey.EDIT_ROUTE.analyticsName, "x_to_close")
    }

    override fun pickUpPressed() {
        analyticsModel.onClick(PresenterKey.EDIT_ROUTE.analyticsName, "pickup_location")
    }

    override fun destinationPressed() {
        analyticsModel.onClick(PresenterKey.EDIT_ROUTE.analyticsName, "your_destination")
    }

    // Acts only for Home or Work with no saved address yet. In that case
    // sharedModel.onUpdateAddress receives the function and a callback that stores the result, and
    // an address that is already saved is left as it is.
    fun updateStoredAddress(type: AddressType, function: (String) -> Unit) {
        val address: Address? = when (type) {
            AddressType.Home -> home
            AddressType.Work -> work
            else -> return
        }

        if (address == null) {
            // No address, we need to save
            sharedModel.onUpdateAddress(type, function) { newAddress ->
                onAddressSaved(type, newAddress)
            }
        }
    }

    private fun onAddressSaved(type: AddressType, newAddress: Address) {
        // Sets the in-memory field, so later taps select this address directly instead of going to
        // the handler; other types are ignored.
        when(type) {
            AddressType.Home -> home = newAddress
            AddressType.Work -> work = newAddress
            else -> {}
        }
    }

    //endregion
}

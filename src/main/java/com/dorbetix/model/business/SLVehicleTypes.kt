package com.dorbetix.model.business

import android.util.Log
import com.dorbetix.model.services.dorbetix.endpoints.CarType
import com.dorbetix.model.services.dorbetix.endpoints.DriveService
import com.dorbetix.model.services.system.VehicleTypeDatastore
import com.dorbetix.model.util.log

/**
 * This class uses [DriveService] to find [CarType]s and constructs a map using the id. Assumes the
 * existence of the vehicle will not change.
 */
class SLVehicleTypes constructor(private val driveService: DriveService): VehicleTypeDatastore {

    private val map: MutableMap<String, CarType> = HashMap()

    /**
     * The live map is returned; it stays empty until the fetch started in init succeeds.
     */
    override fun getAllTypes(): Map<String, CarType> = map

    /**
     * Null for unknown ids, and for every id before loading finishes or if it failed.
     */
    override fun getType(id: String) = map[id]

    /**
     * loads all [CarType]s into the [map].
     */
    init {
        driveService.getCarTypes().subscribe(
                { types ->
                    if (types.isNotEmpty()) {
                        // An empty response leaves the map untouched; when ids repeat, the last
                        // entry wins.
                        types.forEach { map[it.id] = it }
                        Log.d(this::class.simpleName ?: "Anonymous", "VehicleTypes retrieved: ${map.size} types")
                    }
                },
                { log(it, this::class.simpleName ?: "Anonymous", "SLVehicleTypes -> driveService.getCarTypes()") }

        )
    }

}

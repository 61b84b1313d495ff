/*
 * Declares lookup of CarType values by type name, singly or all.
 */
package com.dorbetix.model.services.system

import com.dorbetix.model.services.dorbetix.endpoints.CarType

interface VehicleTypeDatastore {
    fun getAllTypes(): Map<String, CarType>
    fun getType(typeName: String): CarType?
}

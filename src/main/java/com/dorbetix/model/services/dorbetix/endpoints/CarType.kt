/*
 * Describes a vehicle type: its capacity, door count and optional text such as image URL, model,
 * luggage and fuel displays, plus a placeholder built without arguments.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class CarType(val id: String,
                   val name: String,
                   val maxPassengers: Int,
                   val motorType: String?,
                   val transmissionType: String?,
                   val vehicleImageURL: String?,
                   val detailText: String?,
                   val model: String?,
                   val luggageInformation: String?,
                   val estimatedFuelEfficiencyDisplay: String?,
                   val estimatedFuelRangeDisplay: String?,
                   val doorCount: Int) {
    /**
     * Placeholder: id "-1", name "None", zero passengers and doors, and every nullable field null.
     */
    constructor() : this("-1", "None", 0, null, null, null, null, null, null, null, null, 0)
}

package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.database.daos.makeCarFromResponse
import com.dorbetix.model.services.dorbetix.endpoints.DriveCarResponse
import com.dorbetix.model.services.dorbetix.endpoints.SharedService

import io.reactivex.functions.Function

//Map from carResponse every response to car
//Keeps the cars that are available and offer at least one of the shared services
internal class CarsWithServicesFilter(private val results: List<DriveCarResponse>)
    : Function<List<SharedService>, List<DriveCar>> {
    override fun apply(sharedServices: List<SharedService>): List<DriveCar> {
        return results.map(::makeCarFromResponse)
                .filter { car -> car.available }.filter {
                    val services = it.services
                    // toInt throws on a non-numeric service id; an empty sharedServices list
                    // filters out every car.
                    val intersect = services.intersect(sharedServices.map { it.id.toInt() })
                    // One shared id suffices; duplicates count once since intersect returns a set.
                    !intersect.isEmpty()
                }
    }

}

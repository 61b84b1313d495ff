/*
 * Predicate that is true for a non-empty car list, the same stop test the nearest-car deep link
 * writes inline.
 */
package com.dorbetix.dorbetix.workflows.main

import com.dorbetix.model.database.daos.DriveCar

import io.reactivex.functions.Predicate

internal object MainWorkflowHasCarsFilter : Predicate<List<DriveCar>> {

    override fun test(cars: List<DriveCar>) = cars.isNotEmpty()
}

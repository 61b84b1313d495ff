/*
 * Adapts a Kotlin (Rental) -> Unit callback to RxJava's Consumer, passing each accepted rental to
 * the callback unchanged.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.business.Rental

import io.reactivex.functions.Consumer

internal class RentalStatusConsumer(private val callback: (Rental) -> Unit) : Consumer<Rental> {

    override fun accept(rental: Rental) = callback(rental)
}

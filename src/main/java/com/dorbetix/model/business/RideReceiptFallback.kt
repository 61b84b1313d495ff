/*
 * Error recovery for a receipt lookup: whatever the failure, it requests the trip by id with
 * REVIEW_COUNT_FLAG as a string and builds the receipt through RideReceiptCarMapper.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.RideReceipt

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

internal class RideReceiptFallback(val model: SLCustomerModel, val id: String) :
    Function<Throwable, SingleSource<out RideReceipt>> {
    override fun apply(t: Throwable): Single<RideReceipt> {
        return model.rideService.getTrip(this.id, REVIEW_COUNT_FLAG.toString())
            .flatMap(RideReceiptCarMapper(this))
    }
}

/*
 * Acts as an error fallback: on any error it fetches the receipt for the stored id, then
 * DriveReceiptCarMapper adds car details. The id must parse as an integer, or toInt throws.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveReceipt
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

internal class DriveReceiptErrorHandler(internal val model: SLCustomerModel,
                               private val id: String) : Function<Throwable, SingleSource<out DriveReceipt>> {

    override fun apply(it: Throwable): Single<DriveReceipt> {
        // on any error, load the receipt and add the car details.
        return model.driveReceiptService.getReceipt(id.toInt())
            .flatMap(DriveReceiptCarMapper(this))
    }
}

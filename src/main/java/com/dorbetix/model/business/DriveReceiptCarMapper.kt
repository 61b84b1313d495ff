/*
 * Completes a single drive receipt by fetching car details for its vehicle id, combining both into
 * a DriveReceipt and saving it. It reaches the model through the DriveReceiptErrorHandler that
 * creates it.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveReceipt
import com.dorbetix.model.database.daos.makeCarFromResponse
import com.dorbetix.model.services.dorbetix.endpoints.DriveCarResponse
import com.dorbetix.model.services.dorbetix.endpoints.DriveReceiptSingle
import io.reactivex.Single
import io.reactivex.functions.Function

internal class DriveReceiptCarMapper(private val loader: DriveReceiptErrorHandler) : Function<DriveReceiptSingle, Single<DriveReceipt>> {

    override fun apply(receipt: DriveReceiptSingle): Single<DriveReceipt> {
        // now get the car details.
        return loader.model.driveService.getCarDetails(receipt.vehicle_id)
            .map { it: DriveCarResponse ->
                val driveReceipt = loader.model.DriveHistoryAndCar(
                    receipt.toRentalHistory(), makeCarFromResponse(it)
                ).toDriveReceipt()

                // The receipt is stored as a one-item list before it is passed downstream.
                loader.model.tripDao.insertDriveReceipts(listOf(driveReceipt))
                driveReceipt
            }
    }
}

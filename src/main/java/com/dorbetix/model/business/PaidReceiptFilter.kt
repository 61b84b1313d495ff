/*
 * Passes only drive receipts that have at least one payment recorded.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.DriveReceiptSingle
import io.reactivex.functions.Predicate

internal object PaidReceiptFilter : Predicate<DriveReceiptSingle> {
    override fun test(receipt: DriveReceiptSingle) = receipt.payments.isNotEmpty()
}

/*
 * Groups start and end times, start and end locations and payment amounts; every field is nullable
 * and defaults to null.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.Location

data class Receipt(
        val startTime: String? = null,
        val endTime: String? = null,
        val startLocation: Location? = null,
        val endLocation: Location? = null,
        val paymentAmounts: PaymentAmounts? = null)

/*
 * Wraps the amount to charge as a single Double value.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class TotalToCharge(val amount: Double)

/*
 * Pairs one set of payment items with a list of price caps.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class PricingWithCaps(val paymentItems: PaymentItems, val caps: List<PriceCap>)

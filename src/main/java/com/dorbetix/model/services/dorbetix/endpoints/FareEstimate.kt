/*
 * Holds an optional display string for a fare amount, possibly null.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class FareEstimate(val fare_amount_display: String?)

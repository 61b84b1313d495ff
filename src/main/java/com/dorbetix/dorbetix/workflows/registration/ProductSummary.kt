/*
 * Pairs each product summary with the analytics screen name returned by getAnalyticsName.
 */
package com.dorbetix.dorbetix.workflows.registration

enum class ProductSummary(private val analyticsName: String) {
    RIDE_ONLY("00-v5-summary-ride"),
    DRIVE("00-v-summary-drive");

    fun getAnalyticsName(): String = analyticsName
}

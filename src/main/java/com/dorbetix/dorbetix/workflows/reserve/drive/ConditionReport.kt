/*
 * Holds chosen damage labels and free text; no data-class equality.
 */
package com.dorbetix.dorbetix.workflows.reserve.drive

import androidx.annotation.VisibleForTesting

@VisibleForTesting
class ConditionReport(
    val damageTypes: List<String>,
    val moreDetails: String
)

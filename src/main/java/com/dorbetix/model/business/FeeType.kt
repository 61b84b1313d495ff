/*
 * Marks a fee as either an actual amount or an estimate.
 */
package com.dorbetix.model.business

enum class FeeType {
    ACTUAL,
    ESTIMATE
}

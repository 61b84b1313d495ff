@file:JvmName("SLCustomerModelKt")

package com.dorbetix.model.business

const val DRIVE_SERVICE = "drive"

const val RIDE_SERVICE = "ride"

const val REVIEW_COUNT_FLAG = 5

const val MAX_STARS_VALUE = 5

/**
 * Date-only pattern with no time or zone fields.
 */
const val UTC_SIMPLE_DATE = "yyyy-MM-dd"

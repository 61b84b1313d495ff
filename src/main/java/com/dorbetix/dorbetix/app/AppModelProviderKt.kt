@file:JvmName("AppModelProviderKt")

package com.dorbetix.dorbetix.app

/**
 * The product of the factors is 216,000,000.
 */
private const val HOURLY = 60L * 60L * 60L * 1000L

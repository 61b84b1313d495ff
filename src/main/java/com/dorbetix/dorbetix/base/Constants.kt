/*
 * Shared time-conversion constant; SECONDS_IN_MINUTE evaluates to 60.
 */
package com.dorbetix.dorbetix.base

const val SECONDS_IN_MINUTE = 1 * 60

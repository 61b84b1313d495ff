@file:JvmName("DriveServiceKt")

package com.dorbetix.model.services.dorbetix.endpoints

// Constants
const val DEFAULT_RADIUS = 7500L
/**
 * Java callers reach these constants through the DriveServiceKt class.
 */
const val DEFAULT_PAGE = 1
const val DEFAULT_SIZE = 100
const val DEFAULT_OPTIMIZED = true

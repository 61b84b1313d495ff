@file:JvmName("FCMServiceKt")

package com.dorbetix.dorbetix.app

/**
 * The builder and the registered channel share this ID, so both must use this same constant.
 */
const val CHANNEL_ID = "dorbetix_channel"

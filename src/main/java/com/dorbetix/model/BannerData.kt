/*
 * Holds a banner's message, optional action label, click callback and icon resource.
 */
package com.dorbetix.model

data class BannerData(
    val message: String,
    val action: String? = null,
    val callback: () -> Unit = {},
    val iconRes: Int = -1
)

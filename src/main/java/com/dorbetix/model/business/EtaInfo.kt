package com.dorbetix.model.business

/**
 * copy(value = ...) keeps base, so the first ETA survives later changes.
 */
data class EtaInfo(
    val value: Int,
    val type: EtaType,
    val startTime: String = "",
    val base: Int = value // eta value might change due to routing error so keep the original one
)

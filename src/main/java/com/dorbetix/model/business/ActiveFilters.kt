package com.dorbetix.model.business

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ActiveFilters(val filters: Set<Int> = emptySet(), val amount: Int? = null) : Parcelable

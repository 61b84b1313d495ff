/*
 * Pairs optional source and destination addresses, Parcelable for passing through Android Intents
 * and Bundles.
 */
package com.dorbetix.model.business

import android.os.Parcelable

import com.dorbetix.model.database.daos.Address

import kotlinx.android.parcel.Parcelize

@Parcelize
data class RouteDetails(var src: Address? = null,
                        var dst: Address? = null)
    : Parcelable

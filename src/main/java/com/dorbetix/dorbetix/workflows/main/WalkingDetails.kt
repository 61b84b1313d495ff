/*
 * Holds an integer time and distance, made Parcelable by the Parcelize plugin so it can be passed
 * in a Bundle.
 */
package com.dorbetix.dorbetix.workflows.main

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
@SuppressLint("ParcelCreator")
class WalkingDetails(val time: Int, val distance: Int): Parcelable

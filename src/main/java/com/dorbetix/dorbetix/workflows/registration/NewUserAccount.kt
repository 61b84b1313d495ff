/*
 * Mutable, parcelable registration form data; every field defaults to an empty string, so a blank
 * account needs no arguments.
 */
package com.dorbetix.dorbetix.workflows.registration

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class NewUserAccount(
    var first: String = "",
    var last: String = "",
    var email: String = "",
    var password: String = "",
    var phone: String = ""
) : Parcelable

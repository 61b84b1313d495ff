/*
 * Holds the visual resource IDs for one onboarding page, made Parcelable by @Parcelize.
 */
package com.dorbetix.dorbetix.workflows.onboarding.drive

import android.os.Parcelable
import com.dorbetix.dorbetix.R
import kotlinx.android.parcel.Parcelize

/**
 * closeButtonRes has no default, so every page must name one. wallpaperColor defaults to white
 * rather than -1, and other unset IDs stay -1.
 */
@Parcelize
class PageStyle(val dotCurrent: Int = -1,
        val dotDefault: Int = -1,
        val showSwipeHeader: Boolean = false,
        val wallpaperColor: Int = R.color.primary_white,
        val closeButtonRes: Int,
        val headerImageRes: Int = -1,
        val signInBtnRes: Int = -1,
        val signInBtnTextRes: Int = -1,
        val signUpBtnRes: Int = -1,
        val signUpBtnTintRes: Int = -1,
        val signUpBtnTextRes: Int = -1) : Parcelable

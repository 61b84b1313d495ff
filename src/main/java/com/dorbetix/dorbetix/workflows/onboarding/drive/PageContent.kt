/*
 * Holds the resource IDs for one onboarding page's text and decoration, made Parcelable by
 * @Parcelize.
 */
package com.dorbetix.dorbetix.workflows.onboarding.drive

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every field defaults to -1, which marks a slot the page does not use.
 */
@Parcelize
class PageContent(val decor: Int = -1,
                  val contentBig: Int = -1,
                  val content: Int = -1,
                  val contentHeader1: Int = -1,
                  val content1: Int = -1,
                  val contentHeader2: Int = -1,
                  val content2: Int = -1,
                  val contentHeader3: Int = -1,
                  val content3: Int = -1) : Parcelable

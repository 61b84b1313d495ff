/*
 * Holds the string and drawable resource ids for one completion screen. It also carries an
 * optional link, which CompletionPresenter turns on only for RIDE_ONLY.
 */
package com.dorbetix.dorbetix.workflows.registration

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class CompletionViewData(val status: CompletionStatus, @StringRes val header1 :Int,
                              @StringRes val header2: Int, @StringRes val content: Int,
                              @DrawableRes val img: Int, @StringRes val actionLabel: Int,
                              val showLink: Boolean = false,
                              @StringRes val linkLabel: Int = 0)

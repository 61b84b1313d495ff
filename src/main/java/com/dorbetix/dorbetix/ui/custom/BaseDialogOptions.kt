package com.dorbetix.dorbetix.ui.custom

import android.view.Gravity
import androidx.annotation.DrawableRes
import io.reactivex.Observable

open class BaseDialogOptions(
    var title: String? = null,
    var message: String? = null,
    @DrawableRes var icon: Int? = null,
    var textAlignment: Int? = Gravity.START,
    var enableOutsideClicks: Boolean? = true,
    var subscription: Observable<DialogStatus>? = null,
    var doOnFinish: (() -> Unit)? = null
)

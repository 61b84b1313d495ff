package com.dorbetix.dorbetix.ui.ondemand

import androidx.annotation.DrawableRes
import io.reactivex.Observable

/**
 * Every field is optional; a null one leaves the dialog's current value unchanged.
 */
data class FPDialogOptions (
        var title: String? = null,
        var message: String? = null,
        @DrawableRes var icon: Int? = null,
        var subscription: Observable<ScanStatus>? = null,
        var doOnFinish: (() -> Unit)? = null,
        var action: (() -> Unit)? = null
)

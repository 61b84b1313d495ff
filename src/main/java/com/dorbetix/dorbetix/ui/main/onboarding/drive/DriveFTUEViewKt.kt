package com.dorbetix.dorbetix.ui.main.onboarding.drive

import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible

private val DATA = "data"

/**
 * A non-positive resource id means none: the view is hidden instead of loaded.
 */
internal fun setTextOrHide(view: TextView, res : Int) = with(view) {
    if(res > 0) {
        visible()
        text = context.getText(res)
    } else {
        gone()
    }
}

/**
 * Same rule as setTextOrHide.
 */
internal infix fun ImageView.setDrawableOrHide(res : Int) {
    if(res > 0) {
        visible()
        setImageDrawable(ContextCompat.getDrawable(context, res))
    } else {
        gone()
    }
}

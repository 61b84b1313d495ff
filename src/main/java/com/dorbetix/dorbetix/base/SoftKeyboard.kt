package com.dorbetix.dorbetix.base

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

/**
 * Tells when the soft keyboard opens or closes over layout, by watching how much of the window
 * stays visible, and closes the keyboard on request.
 */
class SoftKeyboard(private val layout: View, private val inputMethodManager: InputMethodManager) :
    ViewTreeObserver.OnGlobalLayoutListener {

    interface SoftKeyboardChanged {
        fun onSoftKeyboardHide()
        fun onSoftKeyboardShow()
    }

    private var callback: SoftKeyboardChanged? = null
    private var isKeyboardShown = false
    private val visibleFrame = Rect()

    init {
        layout.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun setSoftKeyboardCallback(callback: SoftKeyboardChanged) {
        this.callback = callback
    }

    /**
     * Stops listening; no callback is called after this.
     */
    fun unRegisterSoftKeyboardCallback() {
        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        callback = null
    }

    fun closeSoftKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(layout.windowToken, 0)
    }

    /**
     * The keyboard counts as shown while it covers more than a quarter of the root view.
     */
    override fun onGlobalLayout() {
        val rootHeight = layout.rootView.height
        layout.getWindowVisibleDisplayFrame(visibleFrame)
        val shown = rootHeight - visibleFrame.bottom > rootHeight / 4
        if (shown != isKeyboardShown) {
            isKeyboardShown = shown
            if (shown) callback?.onSoftKeyboardShow() else callback?.onSoftKeyboardHide()
        }
    }
}

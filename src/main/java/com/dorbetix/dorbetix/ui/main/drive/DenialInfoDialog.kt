/*
 * A dialog that offers two actions, contact support or retry, and hands each tap to the callback
 * given by the caller.
 */
package com.dorbetix.dorbetix.ui.main.drive

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.StyleRes
import com.dorbetix.dorbetix.R

class DenialInfoDialog @JvmOverloads constructor(context: Context?,
                                                 @StyleRes themeResId: Int = R.style.BaseDialog,
                                                 private val onContactSupport: () -> Unit,
                                                 private val onRetry: () -> Unit): Dialog(context, themeResId) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // set layout
        setContentView(R.layout.dialog_denial_info)
        // full width, height wraps the content
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A tap outside the dialog dismisses it without calling either callback.
        setCanceledOnTouchOutside(true)
        // set the listener
        findViewById<Button>(R.id.contact).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Neither handler dismisses the dialog, so the callback must close it if needed.
                onContactSupport()
            }
        })
        findViewById<Button>(R.id.retry).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                onRetry()
            }
        })
    }

}

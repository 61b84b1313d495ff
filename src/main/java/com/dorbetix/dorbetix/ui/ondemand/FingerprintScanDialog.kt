/*
 * Shows a full-width fingerprint dialog whose text, icon, button action and status stream come
 * from an optional FPDialogOptions block applied in onCreate. onStart subscribes to the ScanStatus
 * stream on the main thread and switches between an error line and a default line. A Success shows
 * a success message, then dismisses the dialog two seconds later. onStop disposes the
 * subscription, so each later start subscribes again.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class FingerprintScanDialog @JvmOverloads constructor(context: Context?,
                                                      @StyleRes themeResId: Int = R.style.BaseDialog,
                                                      private val dialogOptions: (FPDialogOptions.() -> Unit)? = null
) : Dialog(context, themeResId) {

    /**
     * Holds the status subscription made in onStart so that onStop can dispose it.
     */
    private var disposable: Disposable? = null

    @DrawableRes
    var icon: Int? = null
    var title: String? = null
    var message: String? = null

    private var subscription: Observable<ScanStatus>? = null

    var actionButtonAction : (() -> Unit)? = null

    /**
     * Any assignment, true or false, also turns on cancelling by a touch outside the dialog.
     */
    var isFinished = false
        set(value) {
            field = value
            setCanceledOnTouchOutside(true)
        }

    var doOnFinish: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.dialog_action_fp)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        setCanceledOnTouchOutside(true)

        // Without an options block, no view gets text, an icon or a button listener, and no stream
        // is set, so onStart subscribes to nothing.
        if (dialogOptions != null) {
            val options = FPDialogOptions()
            dialogOptions.invoke(options)
            setDialogOptions(options)
        }
    }

    /**
     * Non-null options overwrite the fields first, and then the fields fill the views, so a value
     * set on the dialog before show stays when the option is null.
     */
    private fun setDialogOptions(options: FPDialogOptions) {
        options.message?.also {
            this.message = it
        }
        options.title?.also {
            this.title = it
        }
        options.icon?.also {
            this.icon = it
        }
        options.subscription?.also {
            this.subscription = it
        }
        options.doOnFinish?.also {
            this.doOnFinish = it
        }

        message?.also {
            message ->
            findViewById<TextView>(R.id.dialogMessage).apply { text = message }
        }
        title?.also { title ->
            findViewById<TextView>(R.id.dialogTitle).apply {
                text = title
            }
        }
        icon?.also { iconRes ->
            findViewById<ImageView>(R.id.dialogIcon).apply {
                setImageDrawable(ContextCompat.getDrawable(context, iconRes))
            }
        }
        options.action?.also {
            actionButtonAction = it
        }
        // The handler runs the action first and then dismisses; with no action it only dismisses.
        findViewById<Button>(R.id.fpCancel).setOnClickListener {
            actionButtonAction?.invoke()
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        subscription?.apply {
            // Every branch changes views, so updates are moved to the main thread before they are
            // handled.
            disposable = observeOn(AndroidSchedulers.mainThread()).subscribe {
                when (it) {
                    is ScanStatus.FingerprintError -> {
                        findViewById<TextView>(R.id.fpError).visible()
                        findViewById<TextView>(R.id.fpDefault).gone()
                        findViewById<TextView>(R.id.fpError).text = it.message
                    }
                    is ScanStatus.Success -> {
                        findViewById<TextView>(R.id.fpError).gone()
                        findViewById<TextView>(R.id.fpDefault).visible()
                        findViewById<TextView>(R.id.fpDefault).text = context.getString(R.string.pin_scan_fp_success)
                        // Success at 0s leaves the success text showing until the dialog closes at
                        // 2s.
                        Single.timer(2, TimeUnit.SECONDS).subscribe { _ ->
                            dismiss()
                        }
                    }
                    is ScanStatus.Default -> {
                        // The text of the default line is not reset, so a Default that comes after
                        // a Success still shows the success text.
                        findViewById<TextView>(R.id.fpError).gone()
                        findViewById<TextView>(R.id.fpDefault).visible()
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Updates stop while the dialog is stopped; the next onStart subscribes to the same stream
        // again.
        disposable?.dispose()
    }
}

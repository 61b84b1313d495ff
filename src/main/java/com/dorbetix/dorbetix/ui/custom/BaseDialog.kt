/*
 * Shows a themed dialog whose icon, title and message come from an options lambda, and whose
 * progress follows an Observable of DialogStatus. onCreate inflates the subclass's layoutRes,
 * binds the views and applies the options. onStart then subscribes on the main thread and maps
 * each status to the loading, finished or error state of the LoadingIndicator. When the indicator
 * reports that its finish or error has played out, the dialog waits one second, dismisses itself
 * and runs doOnFinish. onStop disposes the status subscription, so a dialog shown again subscribes
 * afresh.
 */
package com.dorbetix.dorbetix.ui.custom

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.invisible
import com.dorbetix.dorbetix.base.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

abstract class BaseDialog @JvmOverloads constructor(
    context: Context?, @StyleRes theme: Int = R.style.BaseDialog,
    private val dialogOptions: ((BaseDialogOptions)-> Unit)? = null
) : Dialog(context, theme) {

    /**
     * Subclasses supply the layout, and it must contain the dialogLoading, dialogIcon, dialogTitle
     * and dialogMessage views, because onCreate looks them up by those ids.
     */
    abstract var layoutRes: Int
    protected lateinit var loadingIndicator: LoadingIndicator
    protected lateinit var titleView: TextView
    private lateinit var iconView: ImageView
    private lateinit var messageView: TextView
    protected var disposable: Disposable? = null
    protected var subscription: Observable<DialogStatus>? = null

    @DrawableRes var icon: Int? = null
    var title: String? = null
    var message: String? = null
    var textAlignment: Int? = null
    var doOnFinish: () -> Unit = {}

    /**
     * Setting an error also sets isLoading, so any subclass override of isLoading runs too.
     * Outside taps are turned back on afterwards, since the loading setter turns them off.
     */
    open var isError: Boolean = false
        set(value) {
            field = value
            isLoading = field
            setCanceledOnTouchOutside(true)
        }

    open var isFinished: Boolean = false
        set(value) {
            field = value
            setCanceledOnTouchOutside(true)
        }


    /**
     * Only true changes the views: the indicator shows and any visible icon, title or message is
     * hidden, while false leaves them as they are. The views are lateinit, so this must not be set
     * before onCreate.
     */
    open var isLoading: Boolean = false
        set(value) {
            field = value
            if (field) {
                visible(loadingIndicator)
                if (iconView.visibility == View.VISIBLE) invisible(iconView)
                if (titleView.visibility == View.VISIBLE) invisible(titleView)
                if (messageView.visibility == View.VISIBLE) invisible(messageView)
                setCanceledOnTouchOutside(!value)
            }
        }

    // Waits one second, then dismisses the dialog and runs doOnFinish
    private  fun doBeforeFinish() {
        Observable.timer(1L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            dismiss()
            doOnFinish()
        }
    }

    /**
     * Attached to the indicator on each Loading status, and both outcomes end the same way.
     */
    private var callback = object : LoadingIndicator.Callbacks {
        override fun onErrorFinished() {
            doBeforeFinish()
        }
        override fun onLoadingFinished() {
            doBeforeFinish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(layoutRes)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCanceledOnTouchOutside(true)
        loadingIndicator = findViewById(R.id.dialogLoading)
        iconView = findViewById(com.dorbetix.carsharing.R.id.dialogIcon)
        titleView = findViewById(com.dorbetix.carsharing.R.id.dialogTitle)
        messageView = findViewById(com.dorbetix.carsharing.R.id.dialogMessage)
        dialogOptions?.let { val options = BaseDialogOptions()
                            it(options); setDialogOptions(options) }
    }

    /**
     * Option values replace the dialog's own fields only when they are non-null, so values set on
     * the dialog beforehand survive. Each field that ends up set is then pushed to its view, and
     * that view is made visible.
     */
    protected open fun setDialogOptions(block: BaseDialogOptions) {
        block.apply {
            message?.let { this@BaseDialog.message = it }
            title?.let { this@BaseDialog.title = it }
            icon?.let { this@BaseDialog.icon = it }
            textAlignment?.let { this@BaseDialog.textAlignment = it }
            subscription?.let { this@BaseDialog.subscription = it }
            doOnFinish?.let { this@BaseDialog.doOnFinish = it }

            this@BaseDialog.message?.let {
                messageView.text = it
                visible(messageView)
            }
            this@BaseDialog.title?.let {
                titleView.text = it
                visible(titleView)
            }
            this@BaseDialog.icon?.let {
                iconView.setImageDrawable(ContextCompat.getDrawable(context, it))
                visible(iconView)
            }
            this@BaseDialog.textAlignment?.let {
                titleView.gravity = it
                messageView.gravity =it
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // With a null subscription the dialog stays static, with no indicator callback and no
        // self-dismissal.
        subscription?.let {
            disposable = it.observeOn(AndroidSchedulers.mainThread()).subscribe { status ->
            when (status) {
                DialogStatus.Loading -> { isLoading = true
                                          loadingIndicator.callback = callback}
                DialogStatus.Success -> { isFinished = true
                                          loadingIndicator.isFinished = true}
                DialogStatus.Error   -> { isError = true
                                          loadingIndicator.isError = true}
                else -> {}
            }

        }}
    }

    override fun onStop() {
        super.onStop()
        disposable?.dispose()
    }

}

/*
 * Dialog that follows a stream of DialogStatus values, showing a loading indicator and then a
 * success or error result with optional icon and text. onStart subscribes to the inherited
 * subscription. A Loading status locks the dialog and hooks up the indicator callback, and a
 * Success or Error status flags the indicator. When the indicator reports that it has finished,
 * the callback waits one second before showResult swaps in the result view and turns cancelling
 * back on. Options given to the constructor are applied in onCreate, and the dismiss listener runs
 * the success or error action followed by doOnFinish.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.invisible
import com.dorbetix.dorbetix.base.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * A [StandardDialog] implementation with loading indicator.
 *
 * @property dialogOptions allows to set views of [StandardDialog] and additionally:
 * @property successIcon drawable resource to display on success
 * @property errorIcon drawable resource to display on error
 * @property successText alternative text displayed on success
 * @property errorText alternative text displayed on error
 */
open class ConfirmationDialog @JvmOverloads constructor(
    context: Context?,
    private val dialogOptions: (ConfirmationDialogOptions.() -> Unit)? = null
) : StandardDialog(context) {

    override var layoutRes = R.layout.dialog_confirmation

    @DrawableRes
    var successIcon: Int? = null

    @DrawableRes
    var errorIcon: Int? = null

    var successText: String? = null

    var errorText: String? = null

    /**
     * Setting this flag, whether to true or false, also makes the dialog non-cancelable by back
     * press and outside touch; only showResult turns cancelling back on.
     */
    override var isLoading: Boolean = false
        set(value) {
            field = value
            super.isLoading = value
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }

    override var isFinished: Boolean = false

    override var isError: Boolean = false

    var doOnSuccess: () -> Unit = {}

    var doOnError: () -> Unit = {}

    private lateinit var dialogResultIcon: ImageView

    private var isConfirmationButtonVisible: Boolean = true

    /**
     * Handed to the loading indicator on a Loading status; both endings route to doBeforeFinish
     * with their outcome.
     */
    private var callback: LoadingIndicator.Callbacks = object : LoadingIndicator.Callbacks {
        override fun onLoadingFinished() {
            doBeforeFinish(true)
        }

        override fun onErrorFinished() {
            doBeforeFinish(false)
        }
    }

    /**
     * Waits one second, then shows the result on the main thread; for example, an Error status
     * leads to showResult(false) about a second after the indicator reports it has finished.
     */
    private fun doBeforeFinish(success: Boolean) {
        Observable.timer(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showResult(success) }
    }

    /**
     * A null success or error text or icon leaves the current title or icon as it is.
     */
    private fun showResult(success: Boolean) {
        loadingIndicator.invisible()
        if (success) {
            successText?.let { titleView.text = it }
            successIcon?.let { dialogResultIcon.setImageDrawable(ContextCompat.getDrawable(context, it)) }
        } else {
            errorText?.let { titleView.text = it }
            errorIcon?.let { dialogResultIcon.setImageDrawable(ContextCompat.getDrawable(context, it)) }
        }
        titleView.visible()
        dialogResultIcon.visible()
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        // The negative button is relabelled OK, and whether it is shown or gone, its action
        // becomes doOnFinish.
        negativeButton.text = context.getString(android.R.string.ok)
        if (isConfirmationButtonVisible) {
            negativeButton.visible()
        }
        else {
            negativeButton.gone()
        }
        negativeAction = doOnFinish
    }

    override fun onStart() {
        super.onStart()
        // Any earlier subscription is disposed before subscribing again, so a restart does not
        // leave two observers updating the views.
        subscription?.let {
            disposable?.dispose()
            disposable = it
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    when (it) {
                        DialogStatus.Loading -> {
                            isLoading = true
                            loadingIndicator.callback = callback
                        }
                        DialogStatus.Success -> {
                            // isFinished is later read by the dismiss listener to choose
                            // doOnSuccess.
                            isFinished = true
                            loadingIndicator.isFinished = true
                        }
                        DialogStatus.Error -> {
                            isError = true
                            loadingIndicator.isError = true
                        }
                    }
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result icon is looked up here, before any options are applied, because showResult
        // needs it once a status arrives.
        dialogResultIcon = findViewById(R.id.dialogResultIcon)
        dialogOptions?.let { ConfirmationDialogOptions().apply(it).also { options -> setDialogOptions(options) } }
    }

    /**
     * Only the non-null fields of the options overwrite current values, so any option left unset
     * keeps its default.
     */
    open fun setDialogOptions(block: ConfirmationDialogOptions) {
        super.setDialogOptions(block)
        block.successText?.let { successText = it }
        block.errorText?.let { errorText = it }
        block.successIcon?.let { successIcon = it }
        block.errorIcon?.let { errorIcon = it }
        block.doOnSuccess?.let { doOnSuccess = it }
        block.doOnError?.let { doOnError = it }
        block.isConfirmationButtonVisible?.let { isConfirmationButtonVisible = it }
        setOnDismissListener {
            // Success wins over error if both flags are set, and doOnFinish runs on every dismiss.
            when {
                isFinished -> doOnSuccess.invoke()
                isError -> doOnError.invoke()
            }
            doOnFinish.invoke()
        }
        // Outside clicks stay enabled when the option is null.
        setCanceledOnTouchOutside(block.enableOutsideClicks ?: true)
    }
}

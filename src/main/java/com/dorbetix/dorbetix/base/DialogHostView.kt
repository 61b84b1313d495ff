package com.dorbetix.dorbetix.base

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View

abstract class DialogHostView<P : BasePresenter<*>> : BaseView<P>() {

    private var dialog: Dialog? = null
    private var dialogTag: String? = null
    private var dialogBundle: Bundle? = null

    /**
     * If the `View` is being rebuilt with a strong reference to the `Dialog` then
     * that `Dialog` will have the wrong context. Manually (re-)create the `Dialog`
     * using the (potentially previously created) `Dialog` state. This is a noop if
     * no `Dialog` state was saved.
     */
    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)

        // Tag and bundle are written only together with the dialog state, so its presence decides
        // whether a dialog is rebuilt.
        if (savedViewState.containsKey(SAVED_DIALOG_STATE)) {
            showDialog(
                savedViewState.getString(SAVED_DIALOG_TAG),
                savedViewState.getBundle(SAVED_DIALOG_BUNDLE),
                savedViewState.getBundle(SAVED_DIALOG_STATE)
            )
        }
    }

    /**
     * Bundle up the `Dialog` state and current tag to
     * support `View` destruction.
     */
    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        // With no open dialog nothing is written, and restore recreates nothing.
        val dialogState = dialog?.onSaveInstanceState()
        if (dialogState != null) {
            outState.putString(SAVED_DIALOG_TAG, dialogTag)
            outState.putBundle(SAVED_DIALOG_STATE, dialogState)
            outState.putBundle(SAVED_DIALOG_BUNDLE, dialogBundle)
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        dialog?.show()
    }

    override fun onDetach(view: View) {
        // Hiding keeps the dialog and its dismiss listener so onAttach can show it again.
        dialog?.hide()
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        dialog?.run {
            // Cleared first so tearing down the view does not report a user dismissal through
            // onDialogDismissed.
            setOnDismissListener(null)
            dismiss()
            dialog = null
            dialogTag = null
            dialogBundle = null
        }
        super.onDestroyView(view)
    }

    protected open fun onCreateDialog(tag: String): Dialog =
            throw NotImplementedError("Implement this method")

    /**
     * Subclasses that pass a bundle must override this overload; a null bundle falls back to the
     * tag-only version.
     */
    protected open fun onCreateDialog(tag: String, bundle: Bundle? = null): Dialog =
            if (bundle != null) throw NotImplementedError("Implement this method")
            else onCreateDialog(tag)

    protected open fun onDialogDismissed(tag: String) {}

    fun showDialog(show: Boolean = true, tag: String = "default", bundle: Bundle? = null) {
        if (show) showDialog(tag, bundle)
        else dismissDialog(tag)
    }

    private fun showDialog(tag: String, bundle: Bundle?, savedState: Bundle? = null) {
        // Only one dialog exists at a time; a request with another tag re-shows the current one
        // and ignores the new tag and bundle.
        dialog?.let {
            it.show()
            return // dialog already exists, just show it again
        }
        dialogTag = tag
        dialogBundle = bundle

        onCreateDialog(tag, bundle).also {
            it.setOnDismissListener {
                onDialogDismissed(tag)
                dialog = null
                dialogTag = null
                dialogBundle = null
            }

            it.setOwnerActivity(activity)

            savedState?.run {
                it.onRestoreInstanceState(this)
            }

            // When not attached, the dialog is kept and onAttach shows it.
            if (isAttached) {
                it.show()
            }
            dialog = it
        }
    }

    fun dismissDialog(tag: String = "default") {
        dialog?.run {
            // A mismatched tag leaves the current dialog open.
            if (dialogTag != tag) {
                Log.w(this::class.simpleName ?: "Anonymous",
                    "request to dismiss dialog '$tag' but '$dialogTag' was displayed")
            } else {
                // Cleared first: dismiss() queues the listener, which would otherwise report a user
                // dismissal and clear the fields of a dialog shown after this one.
                setOnDismissListener(null)
                dismiss()

                dialog = null
                dialogTag = null
                dialogBundle = null
            }
        }
    }
}

// Keys for the saved dialog state
const val SAVED_DIALOG_STATE = "android:savedDialogState"
const val SAVED_DIALOG_TAG = "android:savedDialogTag"
const val SAVED_DIALOG_BUNDLE = "android:savedDialogBundle"

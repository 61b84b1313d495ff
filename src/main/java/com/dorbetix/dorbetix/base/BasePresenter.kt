/*
 * Base for presenters that hold a handler and collect Rx subscriptions while attached. onDetach
 * clears them, so the same presenter can collect new ones after it is attached again.
 */
package com.dorbetix.dorbetix.base

import android.content.Intent
import android.os.Bundle

import com.dorbetix.dorbetix.workflows.Workflow

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BasePresenter<T>(val handler: T) {

    private val disposables = CompositeDisposable()

    open fun onAttach() {}

    open fun onDetach() {
        disposables.clear()
    }

    open fun onSaveState(outState: Bundle) {}

    open fun onRestoreState(state: Bundle) {}

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun addDisposable(disposable: Disposable): Disposable {
        disposables.add(disposable)
        return disposable
    }

    fun addDisposables(vararg ds: Disposable) {
        disposables.addAll(*ds)
    }

    /**
     * Back handling is passed on only when the handler is a Workflow. Otherwise the back press is
     * reported as unhandled.
     */
    open fun handleBack(): Boolean {
        return if (handler is Workflow) {
            handler.handleBack()
        } else {
            false
        }
    }
}

/*
 * Base Conductor controller that hands lifecycle, back-press and activity-result calls to a
 * presenter set from outside through attachPresenter. When instance state is restored, AppDirector
 * is asked to reattach a presenter, so one must be set before onAttach, handleBack or
 * onActivityResult run. Rx subscriptions added by subclasses are disposed when the view detaches
 * and again when it is destroyed.
 */
package com.dorbetix.dorbetix.base

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.RestoreViewOnCreateController
import com.dorbetix.dorbetix.app.AppDirector
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseView<P : BasePresenter<*>> : RestoreViewOnCreateController() {
    private val disposables = CompositeDisposable()

    lateinit var presenter: P; protected set

    fun attachPresenter(presenter: BasePresenter<*>) {
        // The cast cannot be checked at runtime, so a presenter of the wrong type fails only where
        // a subclass reads it as its concrete type.
        @Suppress("UNCHECKED_CAST")
        this.presenter = presenter as P
    }

    override fun onRestoreInstanceState(state: Bundle) {
        AppDirector.reattachToPresenter(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun handleBack(): Boolean {
        return presenter.handleBack()
    }

    override fun onDestroyView(view: View) {
        clear()
        super.onDestroyView(view)
    }

    override fun onAttach(view: View) {
        if (view is ConstraintLayout) {
            // Prevent underlying views from receiving touch events.
            view.setOnTouchListener { _, _ -> true }
        }
        presenter.onAttach()
    }

    override fun onDetach(view: View) {
        if (view is ConstraintLayout) {
            view.setOnTouchListener(null)
        }
        // Subscriptions are cleared before the presenter is told about the detach.
        // CompositeDisposable.clear leaves the container usable, so the next attach can add new
        // subscriptions.
        clear()
        presenter.onDetach()
    }

    protected fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    protected fun addDisposables(vararg ds: Disposable) {
        disposables.addAll(*ds)
    }

    protected fun clear() {
        disposables.clear()
    }

    /**
     * Returns an empty string while activity is null instead of throwing.
     */
    fun getString(@StringRes resId: Int): String =
            activity?.getString(resId) ?: ""

    protected fun getDrawable(@DrawableRes resId: Int): Drawable? =
            activity?.let { ContextCompat.getDrawable(it, resId) }
}

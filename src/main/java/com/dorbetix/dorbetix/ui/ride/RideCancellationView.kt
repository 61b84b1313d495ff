/*
 * Shows a cancellation screen with a list of reasons and a free-text comment field. Close and skip
 * both end with presenter.handler.onCancellationReason(), while submit passes the comment text to
 * presenter.submitCancellationReason. The reason list and the comment field take turns on screen:
 * touching the field or a focusCommentsInput emission hides the list, and the Done action or the
 * keyboard hiding shows it again. Presenter streams fill the adapter and enable or disable submit.
 * onCreateView must run before onAttach, because root is only assigned in onCreateView.
 */
package com.dorbetix.dorbetix.ui.ride

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.SoftKeyboard
import com.dorbetix.dorbetix.base.closeKeyboard
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.onEditorActionDone
import com.dorbetix.dorbetix.base.openKeyboard
import com.dorbetix.dorbetix.base.value
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.ui.ondemand.CancellationListAdapter
import com.dorbetix.dorbetix.workflows.ride.RideCancelReasonEvents
import com.dorbetix.dorbetix.workflows.ride.RideCancellationReasonPresenter

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class RideCancellationView : BaseView<RideCancellationReasonPresenter>() {

    /**
     * Built in listenToKeyboard; it watches the layout with id main so the view can react when the
     * keyboard hides.
     */
    private lateinit var softKeyboard: SoftKeyboard

    /**
     * Holds the list that fillCancellationList delivers; its data is compared with each new
     * emission so an equal list does not trigger a refresh.
     */
    private lateinit var adapter: CancellationListAdapter

    /**
     * Inflated layout; every handler and subscription looks up its child views through this, so
     * none of them may run before onCreateView.
     */
    internal lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_cancellation_reason, container, false)

        root.findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            root.closeKeyboard()
            presenter.handler.onCancellationReason()
        }

        root.findViewById<Button>(R.id.skipBtn).setOnClickListener {
            root.closeKeyboard()
            presenter.handler.onCancellationReason()
        }

        // Unlike close and skip, this sends the comment text to the presenter instead of calling
        // the handler directly.
        root.findViewById<Button>(R.id.subtmitBtn).setOnClickListener {
            root.closeKeyboard()
            (presenter.submitCancellationReason(root.findViewById<EditText>(R.id.commentsInput).value()))
        }

        root.findViewById<TextView>(R.id.message).text = getString(R.string.ride_cancellation_header)

        adapter = CancellationListAdapter(presenter)

        root.findViewById<RecyclerView>(R.id.reasonList).layoutManager = LinearLayoutManager(root.context)
        root.findViewById<RecyclerView>(R.id.reasonList).adapter = adapter
        // Changes only the keyboard's content type and leaves the field's other text settings as
        // they are.
        root.findViewById<EditText>(R.id.commentsInput).setRawInputType(InputType.TYPE_CLASS_TEXT)
        // ADJUST_RESIZE makes the window shrink when the keyboard opens, so the keyboard does not
        // cover the layout; the setting is on the activity window and stays after this view is
        // gone.
        activity?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // These three calls all look up children of root, so they must stay after the inflate
        // above.
        listenToKeyboard()

        addTextWatch()
        subscriptions()
        return root
    }

    override fun onAttach(view: View) {
        // Subscribed before super.onAttach on every attach; each emission moves the user straight
        // into typing by hiding the list, focusing the field and opening the keyboard.
        addDisposable(presenter.focusCommentsInput
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    root.findViewById<RecyclerView>(R.id.reasonList).gone()
                    root.findViewById<EditText>(R.id.commentsInput).requestFocus()
                    root.findViewById<EditText>(R.id.commentsInput).openKeyboard()
                })
        super.onAttach(view)
    }

    private fun subscriptions() {
        // The filter drops a list equal to the one already shown, so repeated emissions do not
        // rebuild the whole RecyclerView.
        addDisposables(
                presenter.fillCancellationList.observeOn(AndroidSchedulers.mainThread())
                        .filter { cancellationList -> cancellationList != adapter.data }
                        .subscribe { dataList ->
                            adapter.data = dataList
                            adapter.notifyDataSetChanged()
                        },

                presenter.enableSubmit
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { enable ->
                            root.findViewById<Button>(R.id.subtmitBtn).isEnabled = enable
                        })
    }

    private fun addTextWatch() {
        // Hides the list as soon as the field is touched; returning false leaves the touch to the
        // EditText, so it still gets focus and a cursor.
        root.findViewById<EditText>(R.id.commentsInput).setOnTouchListener { _, _ ->
            root.findViewById<RecyclerView>(R.id.reasonList).gone()
            false
        }

        // Done reverses the touch step: the list comes back, the keyboard closes and the field
        // loses focus.
        root.findViewById<EditText>(R.id.commentsInput).onEditorActionDone {
            root.findViewById<RecyclerView>(R.id.reasonList).visible()
            root.closeKeyboard()

            root.findViewById<EditText>(R.id.commentsInput).clearFocus()
            root.findViewById<EditText>(R.id.commentsInput).isCursorVisible = false
        }
    }

    private fun listenToKeyboard() {
        val imm = root.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        softKeyboard = SoftKeyboard(root.findViewById<ConstraintLayout>(R.id.main), imm)
        softKeyboard.setSoftKeyboardCallback(object : SoftKeyboard.SoftKeyboardChanged {
            // The same reset as the Done action, so closing the keyboard any other way also brings
            // the list back.
            override fun onSoftKeyboardHide() {
                // The callback may arrive off the main thread, so the view updates are posted there
                Single.just(Unit).observeOn(AndroidSchedulers.mainThread())
                        .subscribe { _ ->
                            root.findViewById<RecyclerView>(R.id.reasonList).visible()
                            root.findViewById<EditText>(R.id.commentsInput).clearFocus()
                            root.findViewById<EditText>(R.id.commentsInput).isCursorVisible = false
                        }
            }

            // Nothing to do on show, because the touch listener and focusCommentsInput already
            // hide the list.
            override fun onSoftKeyboardShow() {}
        })
    }
}

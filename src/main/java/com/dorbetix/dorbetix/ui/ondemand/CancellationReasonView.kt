/*
 * Shows a cancellation-reason screen: a list of reasons fed by the presenter, a free-text comments
 * field, and close, skip and submit buttons. onCreateView builds everything in order: inflate
 * root, wire buttons, create the adapter, then start keyboard tracking, presenter subscriptions
 * and input listeners, all of which use root or adapter. Presenter streams fill the list, enable
 * or disable submit, and request focus on the comments field. The reason list is hidden while
 * comments are being typed and shown again on Done or when the keyboard hides.
 */
package com.dorbetix.dorbetix.ui.ondemand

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
import com.dorbetix.dorbetix.workflows.ondemand.CancellationReasonPresenter

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class CancellationReasonView : BaseView<CancellationReasonPresenter>() {

    private lateinit var softKeyboard: SoftKeyboard
    private lateinit var root: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        // Assigned first because every later step and listener looks views up through root.
        root = inflater.inflate(R.layout.view_cancellation_reason, container, false)

        root.findViewById<ImageView>(R.id.closeBtn).setOnClickListener { handleBack() }
        root.findViewById<Button>(R.id.skipBtn).setOnClickListener { handleBack() }
        // Closes the keyboard before handing the comment text to the presenter; the reason choice
        // itself goes to the presenter through the adapter.
        root.findViewById<Button>(R.id.subtmitBtn).setOnClickListener {
            root.closeKeyboard()
            presenter.submitCancellationReason(root.findViewById<EditText>(R.id.commentsInput).value())
        }
        // Must be assigned before subscriptions() runs, since the list stream writes into this
        // lateinit adapter.
        adapter = CancellationListAdapter(presenter)
        root.findViewById<RecyclerView>(R.id.reasonList).run {
            layoutManager = LinearLayoutManager(root.context)
            adapter = this@CancellationReasonView.adapter
        }
        // setRawInputType changes only the type reported to the soft keyboard, leaving the field's
        // own key handling as it is.
        root.findViewById<EditText>(R.id.commentsInput).setRawInputType(InputType.TYPE_CLASS_TEXT)
        // Makes the window resize for the keyboard instead of panning.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        listenToKeyboard()
        subscriptions()
        addTextWatch()
        return root
    }

    override fun handleBack(): Boolean {
        root.closeKeyboard()
        return super.handleBack()
    }

    override fun onAttach(view: View) {

        // Subscribed on each attach; when the presenter asks for comment focus, the list is hidden
        // to make room and the keyboard is opened on the field.
        addDisposables(
            presenter.focusCommentsInput
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                root.findViewById<RecyclerView>(R.id.reasonList).gone()
                root.findViewById<EditText>(R.id.commentsInput).requestFocus()
                root.findViewById<EditText>(R.id.commentsInput).openKeyboard()
            }
        )
        super.onAttach(view)
    }

    private lateinit var adapter: CancellationListAdapter
    private fun subscriptions() {
        addDisposables(
            presenter.fillCancellationList
                .observeOn(AndroidSchedulers.mainThread()).subscribe {

                    // Replaces the whole list and redraws every row.
                    adapter.data = it
                    adapter.notifyDataSetChanged()

                },
            presenter.enableSubmit
                .observeOn(AndroidSchedulers.mainThread()).subscribe {

                    root.findViewById<Button>(R.id.subtmitBtn).isEnabled = it
                }
        )
    }
    private fun addTextWatch() {

        // Hides the list as soon as the field is touched; returning false lets the EditText still
        // handle the touch normally.
        root.findViewById<EditText>(R.id.commentsInput).setOnTouchListener { _, _ ->
            root.findViewById<RecyclerView>(R.id.reasonList).gone()

            return@setOnTouchListener false
        }

        // On the Done action the list returns and the field loses focus and its cursor, matching
        // the keyboard-hide path below.
        root.findViewById<EditText>(R.id.commentsInput)
            .onEditorActionDone { _ ->

                root.findViewById<RecyclerView>(R.id.reasonList).visible()
                root.closeKeyboard()
                root.findViewById<EditText>(R.id.commentsInput).clearFocus()
                root.findViewById<EditText>(R.id.commentsInput).isCursorVisible = false
            }
    }

    private fun listenToKeyboard() {
        val inputManager = root.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Watches the main ConstraintLayout to tell when the soft keyboard appears or disappears.
        softKeyboard = SoftKeyboard(root.findViewById<ConstraintLayout>(R.id.main), inputManager)
        softKeyboard.setSoftKeyboardCallback(object : SoftKeyboard.SoftKeyboardChanged {

            // Runs the view changes on the main thread regardless of which thread delivers this
            // callback.
            override fun onSoftKeyboardHide() {
                // Show the reason list again once the keyboard is dismissed
                Single.just(Unit).observeOn(AndroidSchedulers.mainThread())
                    .subscribe { _ ->

                        root.findViewById<RecyclerView>(R.id.reasonList).visible()

                        root.findViewById<EditText>(R.id.commentsInput).clearFocus()
                        root.findViewById<EditText>(R.id.commentsInput).isCursorVisible = false

                    }


            }

            // Nothing happens here; the list is hidden by the touch listener and the focus stream
            // instead.
            override fun onSoftKeyboardShow() {



            }
        })
    }
}

/*
 * Runs a promo-code entry screen that can also host dialogs. Typed text goes to the presenter,
 * which controls whether the Go button is enabled. Submitting sends the entered code to the
 * presenter and closes the keyboard. The presenter's streams are observed on the main thread and
 * update the balance text, the promo list, the error label, the input text and the success dialog.
 * onCreateView must assign root and adapter before calling subscriptions(), because every stream
 * handler reads those fields.
 */
package com.dorbetix.dorbetix.ui.registration

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.closeKeyboard
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.value
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.ui.custom.EditTextWatcher
import com.dorbetix.dorbetix.ui.custom.InfoDialog
import com.dorbetix.dorbetix.workflows.registration.PromoCodePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.view_promo_code.view.*

class PromoCodeView : DialogHostView<PromoCodePresenter>() {
    private lateinit var root: View
    private lateinit var adapter: PromoAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.view_promo_code, container, false)

        root.goBtn.setOnClickListener {
            // The click fires the keyboard GO action, so button and keyboard submissions both go
            // through the editor listener below.
            root.promoInput.onEditorAction(EditorInfo.IME_ACTION_GO)
        }
        root.backBtn.setOnClickListener {
            handleBack()
        }

        // The button stays disabled until enableAddPromo emits true.
        root.goBtn.isEnabled = false

        root.promoInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                presenter.onGoBtnClicked(root.promoInput.value())
                root.goBtn.closeKeyboard()
            }
            // Returning true consumes every editor action, not only GO.
            true
        }

        root.promoInput.addTextChangedListener(
            EditTextWatcher(
                onTextChanged = { presenter.onPromoTextChanged(it.toString()) }
            )
        )

        adapter = PromoAdapter(root.context)
        root.promoList.run {
            layoutManager = LinearLayoutManager(root.context)
            adapter = this@PromoCodeView.adapter
        }

        // Subscriptions start only after root and adapter are assigned; an earlier emission would
        // hit uninitialized lateinit fields.
        subscriptions()
        return root
    }

    private fun subscriptions() {
        addDisposables(
            presenter.updatePromoList
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The pair's first value is the balance text and its second is the new promo
                    // item.
                    root.balanceAmount.text = it.first
                    root.promoListGroup.visible()
                    // Inserting at index 0 puts the newest promo at the top without rebinding
                    // existing rows.
                    adapter.dataSet.add(0, it.second)
                    adapter.notifyItemInserted(0)
                    // Clearing the input fires the text watcher, so the presenter also receives
                    // the empty text.
                    root.promoInput.setText("")
                },

            presenter.setError
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    root.errorTxt.visible()
                    // The emitted value is a string resource id that is resolved here.
                    root.errorTxt.text = getString(it)
                },

            presenter.hideError
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    root.errorTxt.gone()
                },

            presenter.loadPromoList
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // This replaces the whole list. The group is shown only for a non-empty list,
                    // so size 0 hides it.
                    adapter.dataSet = it.second
                    adapter.notifyDataSetChanged()
                    root.balanceAmount.text = it.first
                    root.promoListGroup.visibleOrGone(it.second.size > 0)
                },

            presenter.enableAddPromo
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    root.goBtn.isEnabled = it
                },

            presenter.showDialog
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showDialog()
                },

            presenter.promoCodeTxt
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { code ->
                    code?.let {
                        // The null check on the emitted code keeps a null code from clearing the
                        // field.
                        root.promoInput?.setText(it)
                    }
                }
        )
    }

    override fun onCreateDialog(tag: String): Dialog {
        // The tag is ignored, so every tag produces the same success dialog.
        return InfoDialog(context = activity as Context, dialogOptions = {
            setTitle(getString(R.string.promo_success_modal_header))
            setMessage(getString(R.string.promo_success_modal_message))
        })
    }
}

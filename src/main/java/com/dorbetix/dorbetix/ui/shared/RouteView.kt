/*
 * Runs the pickup and destination entry screen: it inflates the layout, wires two text fields,
 * home and work shortcut rows and a suggestion list to a RoutePresenter, and renders the
 * presenter's streams. Typing in either field goes through one shared textWatcher, which asks the
 * presenter for matching addresses; results return through presenter.addresses into RouteAdapter.
 * Text pushed by the presenter is written with setText, which detaches the watcher first so no new
 * search starts. The window is set to resize mode on creation and back to pan mode in onDestroy.
 */
package com.dorbetix.dorbetix.ui.shared

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.openKeyboard
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.workflows.shared.RoutePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.view_destination.view.*

@Suppress("DEPRECATION")
class RouteView : BaseView<RoutePresenter>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_destination, container, false)
        // Resize mode keeps the suggestion list above the keyboard while this screen lives;
        // onDestroy switches it back.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // The adapter must be created here, because onAttach reads its items and addressClick
        // stream.
        adapter = RouteAdapter()
        view.placesList.apply {
            layoutManager = LinearLayoutManager(view.context)
            adapter = this@RouteView.adapter
            isNestedScrollingEnabled = false
        }

        // In edit mode the close button shows a back arrow instead of its default image.
        if (presenter.isEdit) {
            view.close.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_button_back))
        }

        view.home.icon.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_list_home))
        view.work.icon.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_list_work))

        view.home.header.text = getString(R.string.destination_home)
        view.work.header.text = getString(R.string.destination_work)

        // These bodies are placeholders until onAttach writes the stored home and work addresses
        // over them.
        view.home.body.text = getString(R.string.destination_home_body)
        view.work.body.text = getString(R.string.destination_work_body)

        // The keyboard is hidden before handleBack runs, and the presenter is told only after
        // that.
        view.close.setOnClickListener {
            closeKeyboard()
            handleBack()
            presenter.closePressed()
        }

        view.home.setOnClickListener {
            presenter.onSavedAddressClick(AddressType.Home)
        }

        view.work.setOnClickListener {
            presenter.onSavedAddressClick(AddressType.Work)
        }

        // The pickup field advances with NEXT, and its callback fires on every touch down, not on
        // focus.
        setupEditText(view.pickupText, RoutePresenter.Selected.Src, EditorInfo.IME_ACTION_NEXT) {
            presenter.pickUpPressed()
        }

        // DONE on the destination field is the only editor action that calls setRoute.
        setupEditText(view.destinationText, RoutePresenter.Selected.Dst, EditorInfo.IME_ACTION_DONE) {
            presenter.destinationPressed()
        }

        return view
    }

    override fun onAttach(view: View) {
        addDisposables(
            presenter.homeAddressSingle
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    view.home.body.text = it.toString()
                },

            presenter.workAddressSingle
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    view.work.body.text = it.toString()
                },

            presenter.addresses
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    adapter.items = it
                },

            presenter.srcText
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Text from the presenter goes in without firing a new search, and focus moves
                    // to the field.
                    setText(view.pickupText, it)
                    view.pickupText.requestFocus()
                },

            presenter.srcError
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // On error the field is cleared, its stored Pickup address is dropped and the
                    // keyboard reopens. Because setText bypasses the watcher, clearing here does
                    // not show the home and work rows.
                    view.pickupError.visibleOrGone(it)
                    if (it) {
                        setText(view.pickupText, "")
                        presenter.removeAddress(AddressType.Pickup)
                        view.pickupText.openKeyboard()
                    }
                },

            presenter.dstText
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    setText(view.destinationText, it)
                    view.destinationText.requestFocus()
                },

            presenter.dstError
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    view.destinationError.visibleOrGone(it)
                    if (it) {
                        setText(view.destinationText, "")
                        presenter.removeAddress(AddressType.Destination)
                        view.destinationText.openKeyboard()
                    }
                },

            presenter.initialFocusedView
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    when (it) {
                        // These ids come from com.dorbetix.carsharing.R. Any other value opens no
                        // keyboard.
                        com.dorbetix.carsharing.R.id.pickupText -> view.pickupText.openKeyboard()
                        com.dorbetix.carsharing.R.id.destinationText -> view.destinationText.openKeyboard()
                    }
                },

            adapter.addressClick.subscribe { address ->
                presenter.selectAddress(address)
            }
        )

        // This callback writes the body directly, separately from the homeAddressSingle
        // subscription above.
        presenter.updateStoredAddress(AddressType.Home) {
            view.home.body.text = it
        }

        presenter.updateStoredAddress(AddressType.Work) {
            view.work.body.text = it
        }

        // On reattach, the keyboard reopens for whichever field already holds focus. If neither
        // field has focus, it stays closed.
        if (view.pickupText.hasFocus()) {
            view.pickupText.openKeyboard()
        } else if (view.destinationText.hasFocus()) {
            view.destinationText.openKeyboard()
        }

        // super.onAttach runs only after every subscription is registered.
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        closeKeyboard()
        super.onDetach(view)
    }

    override fun onDestroy() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.onDestroy()
    }

    private fun closeKeyboard() {
        // The focused view can be null, and then its window token passed to
        // hideSoftInputFromWindow is null too.
        val view = activity?.currentFocus
        view?.clearFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    // One watcher instance is shared by both fields, so setText can remove and re-add exactly this
    // object.
    val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            s.toString().also {
                // Every edit, including one that empties the field, starts an address query for
                // the current text.
                presenter.getAddresses(it)
                view?.pickupError?.gone()
                view?.destinationError?.gone()

                // The shortcuts show only while the field is empty. Typing "a" hides both rows,
                // and deleting back to "" shows them again.
                view?.home?.visibleOrGone(it.isEmpty())
                view?.work?.visibleOrGone(it.isEmpty())
            }
        }

    }

    private fun setupEditText(editText: EditText, selected: RoutePresenter.Selected, action: Int, logEvent: () -> Unit) {
        editText.apply {
            addTextChangedListener(textWatcher)
            // Selecting all on focus lets the user overwrite a filled address in one go.
            setSelectAllOnFocus(true)
            // On gaining focus, the presenter learns which field is active and its current text.
            // The shortcut rows follow that text being empty.
            setOnFocusChangeListener { view, b ->
                if (b) {
                    val text = ((view as EditText).text.toString())
                    presenter.setSelected(selected, text)
                    this@RouteView.view?.home?.visibleOrGone(text.isEmpty())
                    this@RouteView.view?.work?.visibleOrGone(text.isEmpty())
                }
            }

            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == action && selected == RoutePresenter.Selected.Dst) {
                    presenter.setRoute()
                }
                // Returning false leaves the default IME handling in place, such as NEXT moving
                // focus.
                return@setOnEditorActionListener false
            }

            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    logEvent()
                }

                // Returning false lets the touch go on to place the cursor and give focus.
                return@setOnTouchListener false
            }
        }
    }

    // Replaces the text without triggering a new address search
    private fun setText(editText: EditText, text: String) {
        editText.apply {
            removeTextChangedListener(textWatcher)
            setText(text)
            // The cursor moves to the end of the new text.
            setSelection(editText.text.length)
            addTextChangedListener(textWatcher)
        }
    }

    // Assigned in onCreateView. Reading it earlier throws, because it is lateinit.
    private lateinit var adapter: RouteAdapter

}

/*
 * Screen for choosing a home or work address. Each edit of the search field asks the presenter for
 * matching addresses, and the results come back on an observable that fills a RouteAdapter list.
 * Tapping a row, or the current-location row, hands that address to the presenter. Widgets are
 * wired in onCreateView and presenter streams are subscribed in onAttach. The keyboard opened on
 * attach is closed on detach, and onDestroy switches the window back from resize to pan input
 * mode.
 */
package com.dorbetix.dorbetix.ui.shared

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.openKeyboard
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.workflows.shared.SavedAddressPresenter

import io.reactivex.android.schedulers.AndroidSchedulers

//region - SavedAddressView -
class SavedAddressView : BaseView<SavedAddressPresenter>() {
    /**
     * Set to true only when the presenter has a resolved current location; the text watcher reads
     * it to decide whether the current-location row may be shown.
     */
    private var userLocation: Boolean = false
    private lateinit var adapter: RouteAdapter

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        // Every edit re-queries the presenter with the whole text. The current-location row shows
        // only while the field is empty and a location exists, so typing "a" hides it and clearing
        // the field brings it back.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            view?.findViewById<View>(R.id.userLocation)?.visibleOrGone(s.toString().isEmpty() && userLocation)
            presenter.getAddresses(s.toString())
        }
    }

    private fun closeKeyboard() {
        // Uses the window token of whichever view holds focus in the activity, after clearing that
        // focus.
        val view = activity?.currentFocus
        view?.clearFocus()
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.view_saved_location, container, false)

        // The hint follows the address type; any other type logs an error and keeps the layout's
        // own hint.
        when (presenter.addressType) {
            AddressType.Home -> view.findViewById<TextInputLayout>(R.id.locationTextInputLayout).hint = getString(R.string.account_home)
            AddressType.Work -> view.findViewById<TextInputLayout>(R.id.locationTextInputLayout).hint = getString(R.string.account_work)
            else -> Log.e(this::class.simpleName ?: "Anonymous", "Unexpected addressType: ${presenter.addressType}")
        }

        // When there is no resolved location, the row keeps its layout visibility, gets no click
        // listener, and the flag stays false.
        presenter.userLocation?.address?.valueOrNull?.let {currentLocation ->
            userLocation = true
            view.findViewById<View>(R.id.userLocation).setOnClickListener {
                presenter.selectAddress(currentLocation)
            }

            view.findViewById<View>(R.id.userLocation).visible()
            view.findViewById<View>(R.id.userLocation).findViewById<ImageView>(R.id.icon).setImageDrawable(getDrawable(R.drawable.ic_list_location_current))
            view.findViewById<View>(R.id.userLocation).findViewById<TextView>(R.id.header).text = getString(R.string.account_edit_saved_locations_current)
            view.findViewById<View>(R.id.userLocation).findViewById<TextView>(R.id.body).text = currentLocation.address.toString()
        }

        presenter.savedAddress?.let { address ->
            view.findViewById<TextInputEditText>(R.id.locationText).setText(address.toString())
        }

        view.findViewById<ImageView>(R.id.close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                handleBack()
            }
        })

        // The watcher is attached only after the saved address has been prefilled, so that prefill
        // starts no search.
        view.findViewById<TextInputEditText>(R.id.locationText).addTextChangedListener(textWatcher)
        view.findViewById<TextInputEditText>(R.id.locationText).setSelectAllOnFocus(true)

        view.findViewById<Button>(R.id.save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.save()
            }
        })

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        adapter = RouteAdapter()
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.adapter = adapter

        // Resize mode holds while this screen exists; onDestroy sets pan mode again.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Unlike the prefill in onCreateView, this write happens with the watcher attached, so it
        // triggers getAddresses with the saved address text.
        presenter.savedAddress?.let { address ->
            this.view?.findViewById<TextInputEditText>(R.id.locationText)?.setText(address.toString())
        }

        view.findViewById<TextInputEditText>(R.id.locationText).requestFocus()
        view.findViewById<TextInputEditText>(R.id.locationText).openKeyboard()

        // Subscriptions are created on each attach and handed to addDisposables. Address results
        // and presenter text are moved to the main thread because both touch views, while adapter
        // clicks are passed straight to the presenter.
        addDisposables(

            presenter.address
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        adapter.items = it
                    }
                ),

            adapter.addressClick
                .subscribe {
                    presenter.selectAddress(it)
                },

            presenter.addressText
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        setText(it)
                    }
                )

        )
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        // Closes the keyboard that onAttach opened.
        closeKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()

        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * Writes text pushed by the presenter without the watcher attached, so it starts no new query
     * and cannot loop back into the presenter. The cursor is moved to the end, so "abc" leaves the
     * selection at 3, and the watcher is added again afterwards.
     */
    private fun setText(text: String) {
        view?.findViewById<TextInputEditText>(R.id.locationText)?.removeTextChangedListener(textWatcher)
        view?.findViewById<TextInputEditText>(R.id.locationText)?.setText(text)
        view?.findViewById<TextInputEditText>(R.id.locationText)?.setSelection(view?.findViewById<TextInputEditText>(R.id.locationText)?.text?.length ?: 0)
        view?.findViewById<TextInputEditText>(R.id.locationText)?.addTextChangedListener(textWatcher)
    }
}
//endregion

/*
 * Shows a five-field mailing address form that is filled from the presenter's address stream and,
 * on confirm, sent back to the presenter as a new MailingAddress. The back button notifies the
 * presenter before navigating back. root is set in onCreateView and read by the click listeners
 * and the subscription, so onAttach relies on the view having been created first.
 */
package com.dorbetix.dorbetix.ui.registration.driver

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorbetix.model.services.system.MailingAddress
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.value
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.workflows.registration.driver.MailingAddressPresenter

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.view_address.view.*

class MailingAddressView : BaseView<MailingAddressPresenter>() {

    private lateinit var root: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        // Inflated with attachToRoot false, so the view is returned rather than added to container
        // here.
        root = inflater.inflate(R.layout.view_address, container, false)
        root.addressHeader.visible()

        root.confirmBtn.visible()

        //back button listener
        root.backBtn.visible()
        root.backBtn.setOnClickListener { onCLose() }

        //Confirm button listener
        root.confirmBtn.setOnClickListener {

            // Inputs are read at click time, so edits made after the last stream emission are
            // included.
            val addressLine1 = root.addressInput1.value()
            val addressLine2 = root.addressInput2.value()
            val city = root.cityInput.value()
            val state = root.stateInput.value()
            val zip = root.zipInput.value()

            // Constructor arguments are positional and follow the same field order that onAttach
            // writes back.
            val newAddress = MailingAddress(addressLine1, addressLine2, city, state, zip)

            presenter.onAddressChange(newAddress)
        }

        return root
    }

    private fun onCLose() {
        // The presenter is notified before handleBack navigates away.
        presenter.onCloseClicked()
        handleBack()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Each emission overwrites all five inputs, discarding anything typed; observeOn keeps
        // setText on the main thread.
        addDisposables(
            presenter.address
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {

                    root.addressInput1.setText(it.line1)
                    root.addressInput2.setText(it.line2)
                    root.cityInput.setText(it.city)
                    root.stateInput.setText(it.state)
                    root.zipInput.setText(it.zip)
                }
        )
    }


}

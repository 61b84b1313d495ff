/*
 * Shows the user's account screen: name, email, phone, saved home and work destinations, the
 * payment card, and links for sign-out, email, PIN resend, password reset and settings.
 * onCreateView inflates the layout, sends clicks to the presenter or its handler, fills the fixed
 * labels of the two saved-address rows, and shows the presenter's cached profile if there is one.
 * onAttach then subscribes on the main thread to the presenter's address, profile and dialog
 * streams, hands them to addDisposables, and asks the presenter to refresh both stored addresses.
 * Dialog requests arrive as tags, which onCreateDialog turns into an InfoDialog whose title and
 * message come from the presenter.
 */
package com.dorbetix.dorbetix.ui.profile

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorbetix.model.business.AccountProfile
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.util.log
import com.dorbetix.model.util.phoneFormat
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.ui.custom.InfoDialog
import com.dorbetix.dorbetix.ui.custom.LinkButton
import com.dorbetix.dorbetix.workflows.profile.MyAccountEvents
import com.dorbetix.dorbetix.workflows.profile.MyAccountPresenter
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * View displayed to the user that shows all the information associated with their account
 */
class MyAccountView : DialogHostView<MyAccountPresenter>() {

    /**
     * Assigned in onCreateView and read by every later binding, so subscriptions and
     * setAccountProfile must only run after onCreateView; otherwise the lateinit access throws.
     */
    private lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_my_account, container, false)

        root.findViewById<ImageView>(R.id.btnBack).setOnClickListener { handleBack() }

        root.findViewById<LinkButton>(R.id.signout)
                .setOnClickListener { presenter.handler.onSignOut() }
        root.findViewById<LinkButton>(R.id.emailDorbetix).setOnClickListener { presenter.sendEmail() }
        root.findViewById<LinkButton>(R.id.resendPin).setOnClickListener { presenter.resendPin() }
        root.findViewById<LinkButton>(R.id.resetPwd).setOnClickListener { presenter.resetPassword() }

        // edit CC events
        root.findViewById<ImageView>(R.id.ccImg).setOnClickListener { presenter.handler.onEditPayment() }
        root.findViewById<TextView>(R.id.ccNo).setOnClickListener { presenter.handler.onEditPayment() }
        root.findViewById<LinkButton>(R.id.paymentLink).setOnClickListener { presenter.handler.onEditPayment() }

        // ui bindings
        root.findViewById<View>(R.id.home).setOnClickListener { presenter.onSavedAddressClick(AddressType.Home) }
        root.findViewById<View>(R.id.work).setOnClickListener { presenter.onSavedAddressClick(AddressType.Work) }
        // Both rows hold children with the same ids (icon, header, body), so each lookup is scoped
        // to its row first; the body text set here stays until an address value replaces it.
        root.findViewById<View>(R.id.home).findViewById<ImageView>(R.id.icon).setImageDrawable(getDrawable(R.drawable.ic_list_home))
        root.findViewById<View>(R.id.work).findViewById<ImageView>(R.id.icon).setImageDrawable(getDrawable(R.drawable.ic_list_work))
        root.findViewById<View>(R.id.home).findViewById<TextView>(R.id.header).text = getString(R.string.destination_home)
        root.findViewById<View>(R.id.work).findViewById<TextView>(R.id.header).text = getString(R.string.destination_work)
        root.findViewById<View>(R.id.home).findViewById<TextView>(R.id.body).text = getString(R.string.destination_home_body)
        root.findViewById<View>(R.id.work).findViewById<TextView>(R.id.body).text = getString(R.string.destination_work_body)

        // ui bindings for customer information
        presenter.getCachedProfile()?.apply {
            root.findViewById<TextView>(R.id.member).text = customerFullName()
            root.findViewById<TextView>(R.id.email).text = email
            root.findViewById<TextView>(R.id.phone).text = phoneFormat(phone)
        }

        // settings
        root.findViewById<LinkButton>(R.id.settings).setOnClickListener { presenter.handler.onSettings() }

        return root
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Runs on every attach, so the streams are subscribed again and both addresses are
        // refreshed each time the view is shown.
        subscriptions()
    }

    /**
     * Add all the subscriptions necessary to update the view
     */
    private fun subscriptions() {

        // Errors are logged with the class's simple name as tag, or "Anonymous" if it has none,
        // and the row keeps its previous text.
        val onHomeDestionationObservable = presenter
                .homeAddressSingle
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { a -> root.findViewById<View>(R.id.home).findViewById<TextView>(R.id.body).text = a.toString() },
                        { it.log(this::class.simpleName ?: "Anonymous") }
                )

        val onWorkDestionationObservable = presenter
                .workAddressSingle
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { a -> root.findViewById<View>(R.id.work).findViewById<TextView>(R.id.body).text = a.toString() },
                        { it.log(this::class.simpleName ?: "Anonymous") }
                )

        val onAccountProfileObservable = presenter.updateProfile
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setAccountProfile)

        // Each emitted value is a dialog tag; showDialog passes the same tag on to onCreateDialog.
        val onInfoDialogObservable = presenter.infoDialog
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showDialog(tag = it)
                }


        val disposables = arrayOf(
                onHomeDestionationObservable,
                onWorkDestionationObservable,
                onAccountProfileObservable,
                onInfoDialogObservable
        )
        // The spread operator passes the array's four subscriptions as separate vararg arguments.
        addDisposables(*disposables)

        // trigger update
        presenter.updateStoredAddress(AddressType.Home) {
            root.findViewById<View>(R.id.home).findViewById<TextView>(R.id.body).text = it
        }
        presenter.updateStoredAddress(AddressType.Work) {
            root.findViewById<View>(R.id.work).findViewById<TextView>(R.id.body).text = it
        }
    }

    private fun setAccountProfile(profile: AccountProfile) {
        // ui bindings
        root.findViewById<TextView>(R.id.member).text = profile.name
        root.findViewById<TextView>(R.id.email).text = profile.email
        root.findViewById<TextView>(R.id.phone).text = profile.phone

        // update saved locations
        root.findViewById<TextView>(R.id.savedLoc).visibleOrGone(profile.home != null || profile.work != null)

        // card type
        root.findViewById<TextView>(R.id.ccNo).text = profile.cardType?.let { ccType ->
            val ccImg = getCCImage(ccType.type)
            root.findViewById<ImageView>(R.id.ccImg).setImageResource(ccImg)
            activity?.getString(R.string.account_payment_card, ccType.ccNo)
        } ?: activity?.getString(R.string.add_payment)
    }

    /**
     * Matches exact, case-sensitive names, so "visa" in lower case falls through to the generic
     * template icon.
     */
    private fun getCCImage(type: String) = when (type) {
        "Visa" -> R.drawable.ic_visa
        "MasterCard" -> R.drawable.ic_mastercard
        "American Express" -> R.drawable.ic_amex
        "Discover" -> R.drawable.ic_discover
        "Diners Club" -> R.drawable.ic_diners
        "JCB" -> R.drawable.ic_jcb
        else -> R.drawable.ic_visa_template_32
    }

    override fun onCreateDialog(tag: String): Dialog {
        // The lambda configures the dialog; the button label is the platform's standard OK string.
        return InfoDialog(activity) {
            title = presenter.getTitleForDialog(tag)
            message = presenter.getMessageForDialog(tag)
            actionText = getString(android.R.string.ok)
        }
    }
}

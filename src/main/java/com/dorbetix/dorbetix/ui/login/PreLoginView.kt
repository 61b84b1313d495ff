/*
 * Entry screen shown before login, offering sign-in, joining and back, each handed straight to the
 * presenter. While attached, it shows location dialogs on request. The presenter emits a tag that
 * becomes the dialog tag, and onCreateDialog turns that tag into a title, a button label and an
 * action. The action reports the same tag back through onDialogActionTapped.
 */
package com.dorbetix.dorbetix.ui.login

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.ui.custom.ActionDialog
import com.dorbetix.dorbetix.workflows.login.PreLoginPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.view_prelogin.view.*

class PreLoginView : DialogHostView<PreLoginPresenter>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View = inflater.inflate(R.layout.view_prelogin, container, false).apply {
        signInBtn.setOnClickListener { presenter.onSignIn() }
        joinBtn.setOnClickListener { presenter.joinNow() }
        // onBackTapped is reported to the presenter before handleBack runs the back navigation.
        backBtn.setOnClickListener {
            presenter.onBackTapped()
            presenter.handleBack()
        }
    }

    override fun onAttach(view: View) {
        // Each emitted value is used as the dialog tag, for example "enable", "allow" or
        // "settings".
        addDisposable(presenter.showNoLocationDialog.observeOn(AndroidSchedulers.mainThread()).subscribe { showDialog(true, it) })
    }

    override fun onCreateDialog(tag: String): Dialog {
        // Title and button text are string resource ids. Only "enable" changes the title, so
        // "allow" and "settings" keep the not-permitted title and differ only in their button
        // text.
        var title = R.string.map_location_not_permitted_dialog
        var buttonText: Int = 0

        when(tag) {
            "enable" -> {
                title = R.string.map_location_not_enabled_dialog
                buttonText = R.string.map_location_enable_button
            }
            "allow" -> buttonText = R.string.map_location_allow_button
            "settings" -> buttonText = R.string.map_location_settings_button
        }

        return ActionDialog(activity) {
            this.title = getString(title)
            actionText = getString(buttonText)

            // The tag is passed back so the presenter can tell which location problem the user is
            // responding to.
            action = {
                presenter.onDialogActionTapped(tag)
            }
        }
    }

}

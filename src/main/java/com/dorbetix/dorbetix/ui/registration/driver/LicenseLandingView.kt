/*
 * Shows the driver license landing screen, forwards its clicks to the presenter and renders the
 * presenter's streams back into the layout. The layout is inflated in onCreateView and kept in
 * root. The click handlers and the subscriptions made in onAttach all read root, so onAttach
 * relies on onCreateView having run first. Dialogs are built by tag in onCreateDialog, using the
 * two tag constants at the end of the file.
 */
package com.dorbetix.dorbetix.ui.registration.driver

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jumio.nv.NetverifySDK
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.base.visibleOrHidden
import com.dorbetix.dorbetix.ui.custom.ActionDialog
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.workflows.registration.driver.LicenseLandingPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.view_license_landing.view.*

class LicenseLandingView : DialogHostView<LicenseLandingPresenter>() {
    private lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup,
                              savedViewState: Bundle?): View {

        root = inflater.inflate(R.layout.view_license_landing, container, false)

        root.backBtn.setOnClickListener {
            // close receives whether the send button is currently enabled, not the checkbox state.
            root.sendBtn.also { presenter.close(it.isEnabled) }
        }

        // Raises the back button and title above overlapping siblings in drawing order, so they
        // stay visible and clickable.
        root.backBtn.bringToFront()
        root.titleTxt.bringToFront()

        // The checkbox starts unchecked on every inflation. The send button's enabled state comes
        // only from presenter.enableNextButton.
        root.allowChk.isChecked = false
        root.allowChk.setOnClickListener { presenter.onChecked(root.allowChk.isChecked) }
        root.sendBtn.setOnClickListener {
            // Hides any earlier error before a new attempt, because errorMessage only ever makes
            // the text visible.
            root.errorTxt.gone()
            presenter.onAccept()
        }

        root.eligibilityBtn.setOnClickListener {
            root.sendBtn.also { presenter.onEligibilityLinkClicked(it.isEnabled) }
        }

        return root
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Registers for NetverifySDK.REQUEST_CODE so that activity results with this code reach
        // this view.
        registerForActivityResult(NetverifySDK.REQUEST_CODE)

        addDisposables(
                presenter.enableNextButton.subscribe {
                    root.sendBtn.isEnabled = it
                },
                presenter.errorMessage.subscribe {
                    root.errorTxt.visible()
                    root.errorTxt.text = it
                },
                presenter.showRequestPermissionDialog
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { if (it) showDialog(it, SETTINGS_DIALOG) },
                presenter.showProgress
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(::showProgress),
                presenter.showExitDialog
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { showDialog(true, CANCEL_DIALOG) }
        )
    }

    override fun onCreateDialog(tag: String): Dialog {
        return when (tag) {
            // Continue only dismisses the dialog, while save-and-exit hands off to
            // presenter.handler.
            CANCEL_DIALOG -> ConfirmationDialog(activity, {
                positive = {
                    dismissDialog(CANCEL_DIALOG)
                }
                positiveText = getString(R.string.registration_modal_continue)
                negative = {
                    presenter.handler.saveAndExit()
                }
                negativeText = getString(R.string.registration_save_exit)
                message = getString(R.string.registration_exit_window_message)
                title = getString(R.string.registration_exit_window_title)

                doOnFinish = { dismissDialog(CANCEL_DIALOG) }
            })

            SETTINGS_DIALOG -> ActionDialog(activity, {
                title = getString(R.string.enable_camera)
                actionText = getString(R.string.action_settings)
                action = {
                    presenter.settings()
                }
            })

            else -> {
                // Any tag passed to showDialog that is not handled here fails at runtime.
                throw IllegalArgumentException("Dialog not found $tag")
            }
        }
    }

    private fun showProgress(show: Boolean) {
        // While loading, the send button is hidden and the checkbox is disabled, so acceptance
        // can't be resent or toggled mid-request.
        root.loading.visibleOrHidden(show)
        root.loadingText.visibleOrHidden(show)
        root.sendBtn.visibleOrHidden(!show)
        root.allowChk.isEnabled = !show
    }

}


private const val CANCEL_DIALOG = "cancel"
private const val SETTINGS_DIALOG = "SETTINGS_DIALOG"

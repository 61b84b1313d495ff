/*
 * Settings screen where the user can reset onboarding and turn fingerprint authentication on or
 * off, with confirmation dialogs managed by the DialogHostView base class. onCreateView inflates
 * the layout, wires the back and onboarding rows, then subscribes to the presenter's fingerprint
 * status stream. Each emission shows or hides the switch, restores its checked state with the
 * listener detached, then reattaches the listener. Turning the switch on goes straight to the
 * presenter handler, while turning it off opens a dialog that onCreateDialog builds from a string
 * tag.
 */
package com.dorbetix.dorbetix.ui.profile

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.isVisible
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.base.visibleOrHidden
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.workflows.profile.SettingsPresenter
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Tags passed to showDialog and dismissDialog; onCreateDialog maps each one back to its dialog
 * builder.
 */
private const val RESET_ONBOARDING = "reset_onboarding"
private const val TOGGLE_FINGERPRINT_AUTH = "toggle_fingerprint_auth"

class SettingsView : DialogHostView<SettingsPresenter>() {

    private lateinit var root: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.view_settings, container, false)
        root.findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            handleBack()
        }

        root.findViewById<TextView>(R.id.onBoarding).setOnClickListener {
            showDialog(true, RESET_ONBOARDING)
        }
        // Must run after root is assigned, because the subscriber looks up views through root.
        subscriptions()
        return root
    }

    private fun subscriptions() {
        // In each emitted pair, first decides whether the switch and separator are shown and
        // second is the switch's checked state; observed on the main thread because it touches
        // views.
        presenter.fingerprintToggleStatus
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {

                root.findViewById<SwitchCompat>(R.id.toggleFingerprint).visibleOrHidden(it.first)
                // The separator is removed from the layout when absent, while the switch only
                // becomes invisible and keeps its space.
                root.findViewById<View>(R.id.separator1).visibleOrGone(it.first)
                // The checked state is restored only while the switch is visible.
                if (root.findViewById<SwitchCompat>(R.id.toggleFingerprint).isVisible()) {
                    // Detach the listener so restoring the state doesn't trigger it
                    root.findViewById<SwitchCompat>(R.id.toggleFingerprint)
                        .setOnCheckedChangeListener(null)
                    root.findViewById<SwitchCompat>(R.id.toggleFingerprint).isChecked = it.second
                }

                // The listener is reattached on every emission, even when the switch is hidden.
                setClickListener()
            }
    }

    /**
     * Unchecking does not call the handler; the dialog decides. Checking enables fingerprint auth
     * at once.
     */
    private fun setClickListener() {
        root.findViewById<SwitchCompat>(R.id.toggleFingerprint)
            .setOnCheckedChangeListener { _, isChecked ->
                if (!isChecked) {
                    showDialog(true, TOGGLE_FINGERPRINT_AUTH)
                } else presenter.handler.toggleFingerprintAuth(true)
            }
    }

    /**
     * Any tag other than the two constants throws.
     */
    override fun onCreateDialog(tag: String): Dialog {
        return when (tag) {
            RESET_ONBOARDING -> showResetOnboardingConfirmationDialog()
            TOGGLE_FINGERPRINT_AUTH -> showFingerPrintAuthToggleConfirmationDialog()
            else -> throw Exception("Unknown tag for dialog $tag")
        }
    }

    private fun showResetOnboardingConfirmationDialog(): ConfirmationDialog {
        return ConfirmationDialog(activity) {
            positive = { presenter.handler.showOnboarding() }
            positiveText = getString(R.string.action_got_it)
            negative = { dismissDialog(RESET_ONBOARDING) }
            negativeText = getString(R.string.action_cancel)
            message = ""
            title = getString(R.string.account_reset_onboarding_title)
            doOnFinish = { dismissDialog(RESET_ONBOARDING) }
        }
    }

    /**
     * answered records whether a button was pressed, so doOnFinish can tell a plain dismissal from
     * an answer.
     */
    private fun showFingerPrintAuthToggleConfirmationDialog(): ConfirmationDialog {
        var answered = false
        return ConfirmationDialog(activity) {
            positive =
                {
                    answered = true
                    presenter.handler.toggleFingerprintAuth(root.findViewById<SwitchCompat>(R.id.toggleFingerprint).isChecked)
                }
            positiveText = getString(R.string.action_continue)
            // Cancel flips the switch back. Because the listener is attached, flipping it from off
            // to on fires the listener, which calls toggleFingerprintAuth(true).
            negative = {
                answered = true
                val isChecked = root.findViewById<SwitchCompat>(R.id.toggleFingerprint).isChecked
                root.findViewById<SwitchCompat>(R.id.toggleFingerprint).isChecked = !isChecked
                dismissDialog(TOGGLE_FINGERPRINT_AUTH)
            }
            negativeText = getString(R.string.action_cancel)
            message = getString(R.string.settings_confirm_disable_fingerprint)
            title = getString(R.string.settings_disable_fingerprint)
            // If the dialog closes without a button press, the switch is forced back on, which
            // also fires the listener when it was off.
            doOnFinish = {
                if (!answered) root.findViewById<SwitchCompat>(R.id.toggleFingerprint).isChecked = true
                dismissDialog(TOGGLE_FINGERPRINT_AUTH)
            }
        }
    }
}

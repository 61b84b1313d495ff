/*
 * Runs a screen where the user types a four-digit PIN, with back, skip, help, SMS-resend and
 * fingerprint options that all hand off to the presenter. onCreateView inflates the layout, keeps
 * the root and PIN field, and wires clicks and text input to presenter calls. onAttach subscribes
 * to the presenter's streams on the main thread to switch between progress, error and input states
 * and to open dialogs by tag. onCreateDialog turns each tag string passed to showDialog into a
 * configured dialog. Both lateinit fields are set in onCreateView, so onAttach, onDetach and the
 * dialog callbacks depend on it having run first.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.closeKeyboard
import com.dorbetix.dorbetix.base.onEditorActionNext
import com.dorbetix.dorbetix.base.openKeyboard
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.EditTextWatcher
import com.dorbetix.dorbetix.ui.custom.InfoDialog
import com.dorbetix.dorbetix.ui.custom.LinkButton
import com.dorbetix.dorbetix.ui.custom.PinEntryEditText
import com.dorbetix.dorbetix.workflows.ondemand.EnterPinPresenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class EnterPinView : DialogHostView<EnterPinPresenter>() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup,
    savedViewState: Bundle?
  ): View {

    root = inflater.inflate(R.layout.view_enter_pin, container, false)

    // The back arrow and the skip link both route to handleBack, so they leave the screen the same
    // way.
    root.findViewById<ImageView>(R.id.backBtn).setOnClickListener { presenter.handleBack() }
    root.findViewById<LinkButton>(R.id.skip).setOnClickListener{ presenter.handleBack() }
    root.findViewById<ImageView>(R.id.helpBtn).setOnClickListener { presenter.help() }
    root.findViewById<Button>(R.id.useFingerprint).setOnClickListener {
      // Opening the "scan_fp" dialog is what starts fingerprint listening, because
      // onCreateDialog's "scan_fp" case calls startListeningToFingerprint.
      showDialog(tag = "scan_fp")
    }
    root.findViewById<LinkButton>(R.id.sendPin).setOnClickListener { presenter.pinSms() }

    pin = root.findViewById(R.id.pin)
    // On the keyboard's next action, validation and closing the keyboard happen only when exactly
    // four characters are present, so "123" does nothing.
    pin.onEditorActionNext {
      val text = it.text.toString()
      if (text.length == 4) {
        presenter.validatePin(text)
        root.closeKeyboard()
      }
    }
    // Validate as soon as all four digits are entered
    pin.addTextChangedListener(EditTextWatcher {
      if (it.length == 4) presenter.validatePin(it.toString())
    })

    return root
  }

  override fun onAttach(view: View) {
    addDisposables(
        presenter.showProgress
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
              // While progress shows, the PIN field is hidden and cleared; the clear fires the
              // text watcher with length 0, which does not reach validatePin.
              root.closeKeyboard()
              root.findViewById<LinearLayout>(R.id.progressLayout).visibleOrGone(it)
              pin.visibleOrGone(!it)
              if (it) pin.text.clear()
            },
        presenter.showFpDialog
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showDialog(tag = it) },
        presenter.showUseFingerprint
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { root.findViewById<Button>(R.id.useFingerprint).visibleOrGone(it) },
        presenter.errorMessage
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
              // A blank message such as "" hides both the error text and the send-PIN link; any
              // non-blank message shows both, so resending by SMS is offered only after an error.
              root.findViewById<TextView>(R.id.errorTxt).visibleOrGone(it.isBlank().not())
              root.findViewById<LinkButton>(R.id.sendPin).visibleOrGone(it.isBlank().not())
              root.findViewById<TextView>(R.id.errorTxt).text = it
              // The error state is set only when the message is not blank.
              pin.setError(it.isBlank().not())
            },
        presenter.showFailureDialog
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The failure dialog offers help or cancelling the rental, after the PIN has been
                // rejected.
                showDialog(it, "failure_dialog")
            },
        presenter.showRentalExpiry
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{showDialog(it, "rental_expired")},
            presenter.infoDialog
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { showDialog(tag = it) },

        Observable.timer(350, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
              pin.requestFocus()
              pin.openKeyboard()
            }
    )
    // The presenter streams are subscribed before the superclass's onAttach runs.
    super.onAttach(view)
  }

  override fun onDetach(view: View) {
    // Closing the keyboard here keeps the one opened by the attach timer from staying up after the
    // view is gone.
    root.closeKeyboard()
    super.onDetach(view)
  }

  /**
   * Any tag that is not listed here throws IllegalArgumentException, so each tag the presenter
   * emits must have a case.
   */
  override fun onCreateDialog(tag: String): Dialog {
    return when (tag) {
      "reset_pin" -> InfoDialog(activity) {
        setTitle("")
        setMessage(presenter.bodyMessageForDialog)
        setActionText(getString(android.R.string.ok))
      }
      "scan_fp" -> {
        // Listening starts before the dialog is built, and the dialog then follows
        // presenter.dialogStatus for its state.
        presenter.startListeningToFingerprint()
        FingerprintScanDialog(activity) {
          setTitle(activity?.getString(R.string.pin_scan_fp_header))
          setMessage(activity?.getString(R.string.pin_scan_fp_message))
          setSubscription(presenter.dialogStatus)
          setIcon(R.drawable.ic_fingerprint)
          setAction {
            dismissDialog("scan_fp")
          }
        }
      }
      "failure_dialog" -> {
        // Help and cancel go to the presenter, and cancelDialogStatus drives the result. Success
        // and error both lead to handleBack, so the screen is left whatever the cancel outcome.
        CancelRentalDialog(activity) {
          setTitle(getString(R.string.enter_pin_wrong_title))
          setMessage(getString(R.string.enter_pin_wrong_pin_final))
          setPositive {
            presenter.help()
          }
          setPositiveText(getString(R.string.action_help))
          setNegative {
            presenter.cancel()
          }
          setNegativeText(getString(R.string.enter_pin_block_lock))
          setSubscription(presenter.cancelDialogStatus)
          setDoOnFinish {
            dismissDialog("failure_dialog")
          }
          setDoOnSuccess {
            presenter.handleBack()
          }
          setDoOnError {
            presenter.handleBack()
          }
          setSuccessText(getString(R.string.reservation_cancellation_success))
          setSuccessIcon(R.drawable.ic_circle_check)
          setErrorText(getString(R.string.reservation_cancellation_failure))
          setErrorIcon(R.drawable.ic_circle_x)
        }
      }
      "rental_expired" -> {
        ConfirmationDialog(activity) {
            setTitle(activity?.getString(R.string.reservation_time_out_header))
            setMessage(activity?.getString(R.string.reservation_find_another_car))
            setPositiveText(activity?.getString(R.string.action_help))
            // Both buttons first call handler.onCancel; only the positive one also opens help
            // before dismissing.
            setPositive { presenter.handler.onCancel(); presenter.help(); dismissDialog() }
            setNegativeText(activity?.getString(R.string.reservation_expired_technical_find_another))
            setNegative { presenter.handler.onCancel(); dismissDialog() }
            setEnableOutsideClicks(false)
        }
      }

      "enable_fp" -> {
        // The buttons only enable fingerprint or dismiss; the finish callback is what moves on to
        // onStartCar and records that this prompt was shown.
        ConfirmationDialog(activity) {
          setTitle(activity?.getString(R.string.pin_enable_fp))
          setTextAlignment(Gravity.START)
          setPositiveText(activity?.getString(R.string.pin_enable))
          setPositive { presenter.enableFingerprint() }
          setNegative { dismissDialog("enable_fp") }
          setDoOnFinish {
            presenter.handler.onStartCar()
            presenter.setFingerprintDialogShown()
          }
        }
      }

      else -> throw IllegalArgumentException("No dialog is available to show with tag $tag")
    }
  }

  /**
   * root and pin are assigned only in onCreateView, and any use of them before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var root: View
  private lateinit var pin: PinEntryEditText
}

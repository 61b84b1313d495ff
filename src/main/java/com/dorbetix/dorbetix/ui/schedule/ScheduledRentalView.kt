/*
 * Shows a dialog-hosted summary of the presenter's scheduled rental. onCreateView fills the dates,
 * times, day count, pickup location and a price breakdown, and wires the buttons. onAttach builds
 * a Picasso instance and subscribes to presenter streams for the cancel dialog, car image and car
 * model, all observed on the main thread. onDetach shuts Picasso down. The cancel button calls
 * presenter.showCancelDialog, whose stream calls showDialog, which leads to onCreateDialog
 * building the confirmation dialog.
 */
package com.dorbetix.dorbetix.ui.schedule

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.disableCopyPaste
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.workflows.schedule.ScheduledRentalPresenter
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers.mainThread

import kotlinx.android.synthetic.main.view_reserve_summary.view.*

/**
 * A view that displays summary for a scheduled rental.
 */
class ScheduledRentalView : DialogHostView<ScheduledRentalPresenter>() {
  // Set in onAttach and cleared in onDetach, so each attach gets its own instance to shut down.
  private var picasso: Picasso? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup,
    savedViewState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.view_reserve_summary, container, false)
    val scheduledRental = presenter.scheduledRental

    view.reservationStartDate.setText(presenter.formatDate(scheduledRental.scheduledStartTime))
    view.reservationStartDate.disableCopyPaste()

    view.reservationStartTime.setText(presenter.formatTime(scheduledRental.scheduledStartTime))
    view.reservationStartTime.disableCopyPaste()

    view.reservationEndDate.setText(presenter.formatDate(scheduledRental.scheduledEndTime))
    view.reservationEndDate.disableCopyPaste()

    view.reservationEndTime.setText(presenter.formatTime(scheduledRental.scheduledEndTime))
    view.reservationEndTime.disableCopyPaste()

    // The count comes from the presenter's getDayCount on the start and end times, and the suffix
    // is always " days".
    view.daysCount.text =
      "${presenter.getDayCount(scheduledRental.scheduledStartTime, scheduledRental.scheduledEndTime)} days"

    view.pickupLocationName.setText(presenter.getPickupLocation())
    view.pickupLocationName.disableCopyPaste()


    // Pricing
    val reservePrice = scheduledRental.price.amount
    view.reservePrice.text = "$ $reservePrice"

    // For a price of 100, taxes are 100 × 0.173 = 17.3.
    val taxes = scheduledRental.price.amount * TAX_RATE
    view.cityTaxAmount.text = presenter.formatFare(taxes).toString()

    val assetFeeAmount = 1.00
    view.assetFeeAmount.text = presenter.formatFare(assetFeeAmount).toString()

    // Continuing the example, formatFare receives 100 + 17.3 + 1.00 = 118.3.
    view.reserveTotalAmount.text = "$ ${presenter.formatFare(reservePrice + taxes + assetFeeAmount)}"

    // Shows empty text when there is no hold payment or the card digits are null.
    view.ccLastFour.text = "${scheduledRental.holdPayment?.cardLastFourDigits ?: ""}"

    view.cancelReservationButton.setOnClickListener { presenter.showCancelDialog() }
    view.doneButton.setOnClickListener { handleBack() }
    view.btnBack.setOnClickListener { handleBack() }
    return view
  }

  override fun onAttach(view: View) {
    super.onAttach(view)

    // A local copy lets the image lambda use a non-null reference, since the field is a nullable
    // var.
    val picasso = Picasso.Builder(view.context).build()
    this.picasso = picasso

    addDisposables(
      presenter.showCancelDialog.observeOn(mainThread()).subscribe({
        showDialog(it, CANCEL_SCHEDULED_RENTAL)
      }),
      presenter.carImage.observeOn(mainThread()).subscribe { picasso.load(it).into(view.carImage) },
      presenter.carModel.observeOn(mainThread()).subscribe { view.carTypeDescription.text = "BMW $it" }
    )
  }

  override fun onDetach(view: View) {
    // The ?. skips shutdown when no instance exists.
    picasso?.shutdown()
    picasso = null
    super.onDetach(view)
  }

  override fun onCreateDialog(tag: String): Dialog {
    // Any tag other than CANCEL_SCHEDULED_RENTAL throws.
    return when (tag) {
      // The builder lambda runs with the options as receiver, here given the local name options.
      CANCEL_SCHEDULED_RENTAL -> ConfirmationDialog(activity) { val options = this
        options.positive = { presenter.cancelScheduledRental() }
        options.positiveText = activity?.getString(R.string.trip_cancel_yes)
        options.title = activity?.getString(R.string.trip_cancel_message)
        options.message = ""
        options.negativeText = activity?.getString(R.string.trip_cancel_no)
        options.subscription = presenter.dialogStatus
        // On finish the dialog is dismissed by tag, and then the presenter is told it is hidden.
        options.doOnFinish = {
          dismissDialog(CANCEL_SCHEDULED_RENTAL)
          presenter.hideCancelDialog()
        }
        options.doOnSuccess = { }
        options.successText = activity?.getString(R.string.trip_cancel_successful_message)
        options.successIcon = R.drawable.ic_circle_check
        options.errorText = activity?.getString(R.string.trip_cancel_error_message)
        options.errorIcon = R.drawable.ic_circle_x
      }
      else -> throw Exception("Unknown tag for dialog")
    }
  }
}

/**
 * Multiplies the reserve price to give the city tax line.
 */
private const val TAX_RATE = 0.173

/**
 * Tag shared by showDialog, onCreateDialog and dismissDialog, so all three must use the same
 * value.
 */
private const val CANCEL_SCHEDULED_RENTAL = "cancelRental"

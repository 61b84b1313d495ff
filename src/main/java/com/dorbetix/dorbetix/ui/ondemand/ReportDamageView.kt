/*
 * Drives the damage-report screen, where the user marks damaged car quadrants, picks a damage
 * type, adds photos and then keeps or swaps the car. Taps are forwarded to the presenter. The
 * presenter's streams flow back into the title, the photo carousel and the two action buttons,
 * which are subscribed on the main thread in onAttach. Quadrant selection lives in both the
 * presenter's location list and each quadrant image's alpha, so those two must be kept in step.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorbetix.model.services.dorbetix.endpoints.Quadrant
import com.dorbetix.model.services.dorbetix.endpoints.Quadrant.LEFT_FRONT
import com.dorbetix.model.services.dorbetix.endpoints.Quadrant.LEFT_REAR
import com.dorbetix.model.services.dorbetix.endpoints.Quadrant.RIGHT_FRONT
import com.dorbetix.model.services.dorbetix.endpoints.Quadrant.RIGHT_REAR
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.openLink
import com.dorbetix.dorbetix.ui.custom.ActionDialog
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.workflows.ondemand.ReportDamagePresenter

import io.reactivex.android.schedulers.AndroidSchedulers

class ReportDamageView : DialogHostView<ReportDamagePresenter>() {
    private lateinit var damageTypeTitle: TextView
    private lateinit var keepCarBtn: Button
    private lateinit var findAnotherBtn: Button

    private lateinit var picAdapter: PictureAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_report_damage, container, false)

        // Every listener here calls the presenter lazily, so presenter is only read when a tap
        // happens.
        view.findViewById<ImageView>(R.id.btnBack)
            .setOnClickListener {
                presenter.handleBack()
            }

        view.findViewById<ImageView>(R.id.btnHelp)
            .setOnClickListener {
                // Safe call: if the view has no activity at that moment, the tap does nothing.
                activity?.openLink(R.string.damage_link_accident)
            }

        view.findViewById<TextView>(R.id.damageTypeTitle)
            .setOnClickListener { presenter.reportDamageTypes() }

        view.findViewById<ImageView>(R.id.quadrantRightFront)
            .setOnClickListener {
                quadrantVisibility(it, RIGHT_FRONT)
            }

        view.findViewById<ImageView>(R.id.quadrantLeftFront)
            .setOnClickListener {
                quadrantVisibility(it, LEFT_FRONT)
            }

        view.findViewById<ImageView>(R.id.quadrantRightRear)
            .setOnClickListener {
                quadrantVisibility(it, RIGHT_REAR)
            }

        view.findViewById<ImageView>(R.id.quadrantLeftRear)
            .setOnClickListener {
                quadrantVisibility(it, LEFT_REAR)
            }

        view.findViewById<TextView>(R.id.addPhotosTitle)
            .setOnClickListener { presenter.addPhotos() }

        view.findViewById<Button>(R.id.findAnotherBtn)
            .setOnClickListener {
                presenter.findAnotherCar()
            }

        view.findViewById<Button>(R.id.keepCarBtn)
            .setOnClickListener {
                presenter.keepCar()
            }

        // subscriptions() writes to picAdapter, damageTypeTitle and both buttons, so these
        // lateinit fields must all be set here before onAttach runs; otherwise the first emission
        // throws UninitializedPropertyAccessException.
        picAdapter = PictureAdapter(presenter)

        view.findViewById<RecyclerView>(R.id.pictureCarousel).apply {
            adapter = picAdapter
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        }

        damageTypeTitle = view.findViewById(R.id.damageTypeTitle)
        findAnotherBtn = view.findViewById(R.id.findAnotherBtn)
        keepCarBtn = view.findViewById(R.id.keepCarBtn)
        return view
    }

    override fun onAttach(view: View) {
        presenter.imageViewSize = view.context.resources.getDimensionPixelSize(R.dimen.picture_thumb_size)
        // Show the quadrants already marked as damaged
        presenter.damageLocations.forEach {
            when (it) {
                RIGHT_FRONT.value -> view.rootView.findViewById<ImageView>(R.id.quadrantRightFront).alpha = 1f
                RIGHT_REAR.value -> view.rootView.findViewById<ImageView>(R.id.quadrantRightRear).alpha = 1f
                LEFT_FRONT.value -> view.rootView.findViewById<ImageView>(R.id.quadrantLeftFront).alpha = 1f
                LEFT_REAR.value -> view.rootView.findViewById<ImageView>(R.id.quadrantLeftRear).alpha = 1f
            }
        }
        super.onAttach(view)
        // The code 2000 is registered before the subscriptions that can ask for camera permission.
        registerForActivityResult(2000)
        subscriptions()
        // Runs once the enableButtons subscription exists, so a value it emits can reach the two
        // buttons.
        presenter.checkEnableButtons()
    }

    private fun subscriptions() {
        // Each stream is moved to the main thread because its handler touches views. The dialog
        // tags passed to showDialog must match the cases in onCreateDialog.
        addDisposables(
            presenter.showRequestPermissionDialog.observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { showDialog(it, "SETTINGS_DIALOG") }
                ),
            presenter.showCancelDialog.observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { showDialog(it, "CANCEL_DIALOG") }
                ),
            presenter.pictures.observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { picAdapter.pics = it }
                ),
            presenter.typeSelected.observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { damageTypeTitle.text = it }
                ),
            presenter.enableButtons.observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        findAnotherBtn.isEnabled = it
                        keepCarBtn.isEnabled = it
                    }
                )
        )
    }

    override fun onCreateDialog(tag: String): Dialog {
        // Builds a dialog from its tag. Any tag other than the two used in subscriptions() throws
        // IllegalArgumentException.
        return when (tag) {
            "SETTINGS_DIALOG" ->
                ActionDialog(activity) {
                    title = getString(R.string.enable_camera)
                    actionText = getString(R.string.action_settings)
                    action = {
                        presenter.settings()
                    }
                }
            "CANCEL_DIALOG" ->
                ConfirmationDialog(activity) {
                    title = getString(R.string.damage_cancel_dialog_title)
                    message = getString(R.string.damage_cancel_dialog_label)
                    positiveText = getString(R.string.yes)
                    positive = {
                        presenter.cancelReservation()
                    }
                    negativeText = getString(R.string.no)
                    // "No" only closes this dialog. The reservation is cancelled only through the
                    // positive action.
                    negative = { dismissDialog("CANCEL_DIALOG") }
                }
            else -> throw IllegalArgumentException("Dialog not found $tag")
        }
    }

    // Toggles a quadrant between selected (opaque) and unselected (transparent)
    private fun quadrantVisibility(view: View, quadrant: Quadrant) {
        // Exact float comparison works because this class only ever sets alpha to 0f or 1f. Any
        // other starting alpha, for example 0.5 from the layout, counts as unselected, so the
        // first tap adds the quadrant. Example: tapping an opaque RIGHT_FRONT calls
        // removeQuadrant(RIGHT_FRONT.value) and hides the image.
        if (view.alpha == 1f) {
            presenter.removeQuadrant(quadrant.value)
            view.alpha = 0f
        } else {
            presenter.addQuadrant(quadrant.value)
            view.alpha = 1f
        }
    }
}

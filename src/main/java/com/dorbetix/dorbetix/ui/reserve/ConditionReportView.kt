/*
 * Lets the user mark damaged quadrants on a car diagram, attach photos, pick a damage type and
 * continue, passing every tap to the ConditionReportPresenter. onCreateView inflates the layout,
 * hides the find-another, keep-car and help controls, wires the click listeners and builds the
 * horizontal picture carousel. onAttach then sets the titles again, restores quadrant highlights
 * from presenter.damageLocations and subscribes to the presenter's streams. Those streams update
 * the carousel, the Next button and the damage type title, or open the camera settings dialog. A
 * quadrant's selection is held both in the presenter and in its image's alpha, where 1 means
 * selected.
 */
package com.dorbetix.dorbetix.ui.reserve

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
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.ui.custom.ActionDialog

import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Provides the UI for reporting the damage.
 *
 */
class ConditionReportView : DialogHostView<ConditionReportPresenter>() {
    /**
     * Assigned in onCreateView; the pictures subscription started in onAttach writes to it, so the
     * view must be created before it is attached.
     */
    private lateinit var picAdapter: PictureAdapter
    private lateinit var btnNext: Button
    private lateinit var damageTypeTitle: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.view_report_damage, container, false)
        root.findViewById<TextView>(R.id.damageReportHeader).text =
                getString(R.string.condition_report_header)
        root.findViewById<TextView>(R.id.damageTypeTitle).text =
                getString(R.string.condition_report_new_damage)
        root.findViewById<TextView>(R.id.addPhotosTitle).text =
                getString(R.string.condition_report_photo_btn_text)

        root.findViewById<Button>(R.id.findAnotherBtn).gone()
        root.findViewById<Button>(R.id.keepCarBtn).gone()
        root.findViewById<ImageView>(R.id.btnHelp).gone()
        // Made visible here, but whether it is enabled is decided later by the pictures stream in
        // subscriptions.
        btnNext = root.findViewById(R.id.btnNext)
        btnNext.visibility = View.VISIBLE
        root.findViewById<TextView>(R.id.conditionRequestDetails).visibility = View.VISIBLE
        btnNext.setOnClickListener { presenter.reportCarCondition() }
        root.findViewById<ImageView>(R.id.btnBack)
                .setOnClickListener { presenter.handleBack() }
        root.findViewById<TextView>(R.id.damageTypeTitle)
                .setOnClickListener { presenter.reportDamageTypes() }

        // Add on-click listeners to the quadrants in our car diagram
        root.findViewById<ImageView>(R.id.quadrantRightFront)
                .setOnClickListener { view -> quadrantVisibility(view, Quadrant.RIGHT_FRONT) }
        root.findViewById<ImageView>(R.id.quadrantLeftFront)
                .setOnClickListener { view -> quadrantVisibility(view, Quadrant.LEFT_FRONT) }
        root.findViewById<ImageView>(R.id.quadrantRightRear)
                .setOnClickListener { view -> quadrantVisibility(view, Quadrant.RIGHT_REAR) }
        root.findViewById<ImageView>(R.id.quadrantLeftRear)
                .setOnClickListener { view -> quadrantVisibility(view, Quadrant.LEFT_REAR) }
        root.findViewById<TextView>(R.id.addPhotosTitle)
                .setOnClickListener { presenter.addPhotos() }

        // Set up images carousel
        picAdapter = PictureAdapter(presenter)
        // Thumbnails scroll horizontally in normal order, because reverseLayout is false.
        root.findViewById<RecyclerView>(R.id.pictureCarousel).run {
            adapter = picAdapter
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        }
        // Kept so that typeSelected emissions can replace the title text.
        damageTypeTitle = root.findViewById(R.id.damageTypeTitle)

        return root
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        view.findViewById<TextView>(R.id.damageReportHeader).text =
                getString(R.string.condition_report_header)
        // Every attach resets the damage type title to its default string; it changes again only
        // when typeSelected emits after subscribing.
        view.findViewById<TextView>(R.id.damageTypeTitle).text =
                getString(R.string.condition_report_new_damage)
        view.findViewById<TextView>(R.id.addPhotosTitle).text =
                getString(R.string.condition_report_photo_btn_text)
        // Thumbnail size in pixels, handed to the presenter before any stream is subscribed.
        presenter.imageViewSize = (view.context.resources.
                getDimensionPixelSize(R.dimen.picture_thumb_size))
        // Each stored value that matches a Quadrant value sets that image's alpha to 1, so a later
        // tap on it removes it. Values that match no quadrant are ignored, and quadrants not in
        // the list keep their current alpha.
        presenter.damageLocations.forEach {
            when (it) {
                Quadrant.RIGHT_FRONT.value ->
                    view.rootView.findViewById<ImageView>(R.id.quadrantRightFront).alpha = 1.0f
                Quadrant.RIGHT_REAR.value ->
                    view.rootView.findViewById<ImageView>(R.id.quadrantRightRear).alpha = 1.0f
                Quadrant.LEFT_FRONT.value ->
                    view.rootView.findViewById<ImageView>(R.id.quadrantLeftFront).alpha = 1.0f
                Quadrant.LEFT_REAR.value ->
                    view.rootView.findViewById<ImageView>(R.id.quadrantLeftRear).alpha = 1.0f
            }
        }
        registerForActivityResult(2000)
        subscriptions()
    }

    /**
     * Every handler touches views, so each stream is observed on the main thread; the three
     * disposables are given to addDisposables together.
     */
    private fun subscriptions() {
        addDisposables(
                presenter.showRequestPermissionDialog
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // This tag must match a case in onCreateDialog, or that method throws.
                            showDialog(it, "SETTINGS_DIALOG")
                        },
                presenter.pictures
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            picAdapter.pics = it
                            // Next is enabled only once there are at least four pictures, for
                            // example 3 pictures leave it disabled and 4 enable it.
                            btnNext.isEnabled = it.size >= 4
                        },
                presenter.typeSelected
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            damageTypeTitle.text = it
                        }
        )
    }

    /**
     * Only "SETTINGS_DIALOG" is known, and any other tag throws IllegalArgumentException; the
     * dialog's action calls presenter.settings().
     */
    override fun onCreateDialog(tag: String): Dialog {
        return when(tag) {
            "SETTINGS_DIALOG" ->
                ActionDialog(activity) {
                    title = getString(R.string.enable_camera)
                    actionText = getString(R.string.action_settings)
                    action = { presenter.settings() }
                }

            else -> throw IllegalArgumentException("Dialog not found $tag")
        }
    }

    /**
     * The view's alpha is the selection flag. Exactly 1 means selected, so a tap removes the
     * quadrant and sets alpha to 0; any other alpha, such as the layout's starting value, adds the
     * quadrant and sets alpha to 1. The presenter and the diagram stay in step only while alpha is
     * changed here and in onAttach.
     */
    private fun quadrantVisibility(view: View, quadrant: Quadrant) {
        if (view.alpha == 1f) {
            presenter.removeQuadrant(quadrant.value)
            view.alpha = 0.0f
        } else {
            presenter.addQuadrant(quadrant.value)
            view.alpha = 1.0f
        }
    }
}

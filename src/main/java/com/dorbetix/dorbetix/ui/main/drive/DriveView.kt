/*
 * Drives the drive screen, a sliding panel over the map that holds car details, a hold button with
 * a loading spinner, a destination field and an error container with retry and help buttons.
 * onCreateView inflates the layout, keeps the views it needs in fields and routes clicks to the
 * presenter. onAttach then subscribes to the presenter's streams, each observed on the main
 * thread, and pushes every value into those views, including the map filter's background alpha.
 * One SwipeController serves as the car detail's touch listener and is also told to remeasure or
 * expand when content or visibility changes. Dialogs are built on demand by tag in onCreateDialog.
 */
package com.dorbetix.dorbetix.ui.main.drive

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.openLink
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.base.visibleOrHidden
import com.dorbetix.dorbetix.ui.custom.LinkButton
import com.dorbetix.dorbetix.ui.custom.ReflectiveSlidingPanel
import com.dorbetix.dorbetix.workflows.main.DrivePresenter
import com.dorbetix.dorbetix.workflows.main.newmap.MapEvents
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The lateinit fields are assigned only in onCreateView and read by the subscriptions, so
 * onCreateView must run before onAttach or the first emission throws on an uninitialised property.
 */
class DriveView : DialogHostView<DrivePresenter>() {
    private lateinit var root: View
    private lateinit var carDetail: CarDetail
    private lateinit var carHoldButton: Button
    private lateinit var slidingPanel: ReflectiveSlidingPanel
    private lateinit var denialInfoButton: ImageButton
    private lateinit var carHoldLoading: ProgressBar
    private lateinit var mapFilter: View
    /**
     * Built once in onCreateView from the expandable car container, the sliding panel, the top car
     * container and the map filter, then shared by the touch listener and the subscriptions.
     */
    private lateinit var swipeController: SwipeController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_drive, container, false)

        carDetail = root.findViewById(R.id.carDetail)
        carDetail.findViewById<ImageView>(R.id.list).setOnClickListener { presenter.onListClicked() }
        val carDetailsContainer = carDetail.findViewById<ConstraintLayout>(R.id.carContainerExpandable)

        carHoldButton = root.findViewById(R.id.carButtonHold)
        // The hold request is sent before the press is tracked, and both happen on every click,
        // even repeated ones, unless enableHoldButton has disabled the button.
        carHoldButton.setOnClickListener {
            presenter.sendHoldRequest()
            presenter.trackHoldBtnPress()
        }
        denialInfoButton = root.findViewById(R.id.denialInfoButton)
        denialInfoButton.setOnClickListener { presenter.showDenialInfoDialog() }
        carHoldLoading = root.findViewById(R.id.carHoldLoading)
        slidingPanel = root.findViewById(R.id.slidingPanel)

        // Only state changes matter here, so onPanelSlide is left empty.
        slidingPanel.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {

            // Goes back once the panel collapses after having been expanded
            private var wasExpanded = false
            override fun onPanelSlide(panel: View?, slideOffset: Float) {
            }

            // Example: EXPANDED sets the flag, a later COLLAPSED calls handleBack and clears it,
            // and a second COLLAPSED with no expansion in between does nothing, so back is not
            // sent twice.
            override fun onPanelStateChanged(panel: View?, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?) {
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) wasExpanded = true
                if (wasExpanded && newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    handleBack()
                    wasExpanded = false
                }

            }
        })
        // The panel is expanded only after the listener is registered, so the listener is already
        // in place for this change.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED)

        mapFilter = slidingPanel.findViewById<View>(R.id.mapFilter)
        val carContainerTop = root.findViewById<ConstraintLayout>(R.id.carContainerTop)

        // The swipe controller sees the expandable part, the top part and the map filter, so it
        // can size the panel and work on the filter as the user drags.
        swipeController = SwipeController(carDetailsContainer, slidingPanel, carContainerTop, mapFilter)

        // Touches on the whole car detail view go to the swipe controller, not only those on the
        // expandable part.
        carDetail.setOnTouchListener(swipeController)
        carDetail.findViewById<LinkButton>(R.id.carPricingLink)
                .setOnClickListener { openPricingLink() }

        root.findViewById<AppCompatEditText>(R.id.enterDestination)
                .setOnClickListener { (presenter.handler as MapEvents).onDestinationClicked() }

        // This default only hides the error; any value from retryButtonBehavior later replaces
        // this listener.
        root.findViewById<Button>(R.id.retryBtn)
                .setOnClickListener { presenter.hideError() }

        root.findViewById<Button>(R.id.helpBtn)
                .setOnClickListener {
                    showHelp()
                }

        return root
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Subscriptions are made on each attach and handed to addDisposables along with the
        // others.
        subscriptions()
    }

    private fun subscriptions() {
        addDisposables(
                presenter.carInfo
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            carDetail.setCarInfo(it)
                            // The height is remeasured after the new car info is set, so the
                            // controller works with the updated content size.
                            swipeController.updateHeight()
                        },

                presenter.pricingInfo
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            carDetail.setPricingDetails(it)
                            swipeController.updateHeight()
                        },

                presenter.carTypeData
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // An id of "-1" marks no car type data and hides that section; any
                            // other id is shown.
                            when (it.id) {
                                "-1" -> carDetail.hideCarTypeData()
                                else -> carDetail.setCarTypeData(it)
                            }
                        },

                presenter.slidingPanelState
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            slidingPanel.setPanelState(it)
                        },

                presenter.walkingDetails
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            carDetail.setWalkingDetails(it)
                        },
                presenter.showView
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // Visibility always follows the flag, but expansion happens only when
                            // expand is true; the presenter is notified before the controller
                            // expands.
                            slidingPanel.visibleOrGone(it.visible)
                            if (it.expand) {
                                presenter.onViewCarDetails()
                                swipeController.expand()
                            }
                        },
                presenter.animateValue
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            (mapFilter.background as ColorDrawable?)?.alpha = it
                        },
                presenter.showDialog
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            showDialog(true, it)
                        },
                presenter.showHoldButton
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { showHoldButtonOrProgressBar(it) },
                presenter.updateHoldBtnText
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { carHoldButton.text = getString(it) },
                presenter.enablePanelTouch
                        .distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { slidingPanel.isTouchEnabled = it },
                presenter.collapsePanel
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { root.findViewById<ConstraintLayout>(R.id.carContainerExpandable).visibleOrGone(false)},
                presenter.routeDetails
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // A missing destination clears the field with an empty string, not the
                            // text "null".
                            carDetail.setEnterDestination(it.dst?.toString() ?: "")
                        },
                presenter.enableHoldButton
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { carHoldButton.isEnabled = it },
                presenter.showDenialInfo
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { denialInfoButton.visibleOrGone(it) },
                presenter.showError
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // The error container is looked up on each emission instead of being
                            // kept in a field.
                            val container = root.findViewById<ConstraintLayout>(R.id.driveErrorContainer)
                            container.visibleOrGone(it)
                        },
                presenter.showHelpButton
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            val helpBtn = root.findViewById<Button>(R.id.helpBtn)
                            helpBtn.visibleOrGone(it)
                        },
                presenter.showCarDetails
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // This looks up the same view that the carDetail field holds and
                            // toggles its visibility.
                            root.findViewById<CarDetail>(R.id.carDetail).visibleOrGone(it)
                        },
                presenter.errorMessage
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // The pair holds two string resource ids: the first fills the large
                            // message and the second the small one.
                            root.findViewById<TextView>(R.id.msgLargeTxt).text = root.context.getString(it.first)
                            root.findViewById<TextView>(R.id.msgSmallTxt).text = root.context.getString(it.second)
                        },
                presenter.retryButtonText
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // The retry text arrives as a string resource id and is resolved with
                            // getString.
                            val btn = root.findViewById<Button>(R.id.retryBtn)
                            btn.text = getString(it)
                        },
                presenter.retryButtonBehavior
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { onClick ->
                            root.findViewById<Button>(R.id.retryBtn)
                                    .setOnClickListener { onClick() }
                        }
        )
    }

    /**
     * The presenter is told of the click even when no application context is available and the
     * link is not opened.
     */
    private fun openPricingLink() {
        presenter.onPricingDetailsClicked()
        applicationContext?.let {
            it.openLink(getString(R.string.drive_text_about_link))
        }
    }

    override fun onCreateDialog(tag: String): Dialog {
        // "failed" is the only tag handled; any other tag throws IllegalStateException, so every
        // tag passed to showDialog must appear here.
        return when (tag) {
            "failed" -> {
                // Contact support goes to the presenter, while retry goes through its handler's
                // onCompleteRegistration.
                DenialInfoDialog(activity,
                        onContactSupport = { presenter.contactSupport() },
                        onRetry = { presenter.handler.onCompleteRegistration() }
                )
            }
            else -> {
                throw IllegalStateException()
            }
        }
    }

    /**
     * For a given flag exactly one of the two is shown; the button uses visibleOrHidden while the
     * spinner uses visibleOrGone.
     */
    private fun showHoldButtonOrProgressBar(showButton: Boolean) {
        carHoldButton.visibleOrHidden(showButton)
        carHoldLoading.visibleOrGone(!showButton)
    }

    private fun showHelp() {
        // The help link opens only while an activity is attached; otherwise the click does
        // nothing.
        activity?.let {
            it.openLink(R.string.drive_hold_help_url)
        }
    }
}

/*
 * Shows a screen where the user rates a vehicle and its service by tapping one of five images in
 * each row, writes a comment, then goes on or skips. onCreateView inflates the layout, routes the
 * taps and button clicks to the presenter, and clones two ConstraintSets, one from the normal
 * layout and one from an alternate layout. The view switches between the two sets when the soft
 * keyboard shows or hides. onAttach loads the vehicle image and enables the next button once that
 * stream completes. The soft input mode is set to resize during creation and to pan in onDestroy.
 */
package com.dorbetix.dorbetix.ui.vehicle

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager

import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.PicassoLoad
import com.dorbetix.dorbetix.base.SoftKeyboard
import com.dorbetix.dorbetix.workflows.ondemand.RateVehiclePresenter

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class RateVehicleView : BaseView<RateVehiclePresenter>() {
    /**
     * Both sets are filled by clone near the end of onCreateView; keyboardTransition compares its
     * target against altConstraint to choose the comment text size.
     */
    private val normalConstraint = ConstraintSet()
    private val altConstraint = ConstraintSet()

    /**
     * Loaded in onCreateView; setClickListeners paints the rating images with these two drawables.
     */
    internal var unselected: Drawable? = null
    internal var selected: Drawable? = null
    private lateinit var vehicleRating: List<ImageView>
    private lateinit var serviceRating: List<ImageView>
    private lateinit var comments: EditText
    private lateinit var base: ConstraintLayout
    private lateinit var softKeyboard: SoftKeyboard

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.view_vehicle_rate, container, false)
        unselected = ContextCompat.getDrawable(rootView.context, R.drawable.ic_rating_default)
        selected = ContextCompat.getDrawable(rootView.context, R.drawable.ic_rating_pressed)
        comments = rootView.findViewById(R.id.comments)
        base = rootView.findViewById(R.id.base)
        val manager: InputMethodManager = rootView.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        softKeyboard = SoftKeyboard(base, manager)
        // Each keyboard callback goes through Single.just observed on the main thread, so the
        // constraint change runs on the main thread whatever thread reports the keyboard change.
        softKeyboard.setSoftKeyboardCallback(object : SoftKeyboard.SoftKeyboardChanged {
            override fun onSoftKeyboardHide() {
                Single.just(Unit)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { _ -> keyboardTransition(normalConstraint, false) }
            }

            override fun onSoftKeyboardShow() {
                Single.just(Unit)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { _ -> keyboardTransition(altConstraint, true) }
            }
        })
        // Lets the root view take focus, so the requestFocus in setNormalConstraint can move focus
        // away from the comment field.
        rootView.isFocusableInTouchMode = true

        vehicleRating = listOf(
            rootView.findViewById(R.id.vehicle0),
            rootView.findViewById(R.id.vehicle1),
            rootView.findViewById(R.id.vehicle2),
            rootView.findViewById(R.id.vehicle3),
            rootView.findViewById(R.id.vehicle4)
        )

        serviceRating = listOf(
            rootView.findViewById(R.id.service0),
            rootView.findViewById(R.id.service1),
            rootView.findViewById(R.id.service2),
            rootView.findViewById(R.id.service3),
            rootView.findViewById(R.id.service4)
        )

        rootView.findViewById<ImageView>(R.id.close).apply {
            setOnClickListener { setNormalConstraint() }
        }
        // Next stays disabled until the vehicle stream in onAttach completes; if that stream
        // errors, the button stays disabled.
        rootView.findViewById<Button>(R.id.next).apply { isEnabled = false }
        rootView.findViewById<Button>(R.id.next)
            .setOnClickListener {
                setNormalConstraint()
                // The comment text is read when the button is clicked, so the presenter gets
                // whatever was typed up to that moment.
                presenter.onNextClick(rootView.findViewById<EditText>(R.id.comments).text.toString())
            }
        rootView.findViewById<Button>(R.id.skip)
            .setOnClickListener {
                setNormalConstraint()
                presenter.onSkipClick()
            }
        // onDestroy sets this back to SOFT_INPUT_ADJUST_PAN.
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
        normalConstraint.clone(activity, R.layout.view_vehicle_rate)
        altConstraint.clone(activity, R.layout.view_vehicle_rate_alt)
        // Each presenter setter receives a rating from 1 to 5, the tapped position plus one.
        setClickListeners(vehicleRating, presenter::setVehicleRating)
        setClickListeners(serviceRating, presenter::setServiceRating)
        return rootView
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // A successful result loads the vehicle's image into the image view, with ic_bmw as the
        // fallback drawable. An error is only logged.
        addDisposables(presenter.getDriveCar()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { view.findViewById<Button>(R.id.next)?.isEnabled = true }
            .subscribe(
                { driveCar ->
                    PicassoLoad(
                        driveCar.image,
                        view.findViewById(R.id.vehicleImageView),
                        R.drawable.ic_bmw,
                        view.context
                    )
                },
                { throwable -> throwable.log("Couldn't get rental") }
            )
        )
    }

    /**
     * The close, next and skip buttons all call this. It applies the normal layout in 20 ms
     * instead of 250 ms, hides the keyboard and moves focus to the root view.
     */
    internal fun setNormalConstraint() {
        keyboardTransition(normalConstraint, false)
        softKeyboard.closeSoftKeyboard()
        view?.requestFocus()
    }

    // Highlights every star up to the tapped one and reports the 1-based rating.
    private fun setClickListeners(views: List<ImageView>, action: (Int) -> Unit) {
        views.forEachIndexed { index, imageView ->
                imageView.setOnClickListener {
                    // For example, tapping the third image (index 2) selects images 0 to 2,
                    // unselects images 3 and 4, and calls action(3).
                    for (i in 0..index) views[i].setImageDrawable(selected)
                    for (i in (index+1) until views.size) views[i].setImageDrawable(unselected)
                    action(index + 1)
                }
            }
    }

    /**
     * Applies the given set with a ChangeBounds transition: 250 ms when animate is true and 20 ms
     * otherwise.
     */
    internal fun keyboardTransition(to: ConstraintSet, animate: Boolean) {
        val changeBounds = ChangeBounds().apply {
            setInterpolator(AccelerateDecelerateInterpolator())
            setDuration(if (animate) 250L else 20L)
        }
        // beginDelayedTransition must run before applyTo, so the bounds change caused by applyTo
        // is captured and animated.
        TransitionManager.beginDelayedTransition(base, changeBounds)
        to.applyTo(base)
        // The comment text is 16sp while the alternate layout is shown and 12sp otherwise.
        comments.textSize = if (to == altConstraint) 16f else 12f
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the keyboard callback stops later keyboard changes from reaching this view
        // after it is destroyed.
        softKeyboard.unRegisterSoftKeyboardCallback()
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_PAN)
    }
}

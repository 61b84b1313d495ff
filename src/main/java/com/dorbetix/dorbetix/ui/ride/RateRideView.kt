/*
 * Shows a trip-rating screen with five tappable icons each for driver and service, a comment box,
 * a favorite toggle and a next button, and sends every choice to the presenter. When the soft
 * keyboard shows or hides, the callback moves onto the main thread and animates the root layout
 * between two constraint sets. Each set is cloned from its own layout resource. The alternate set
 * also enlarges the comment text. The window is put in resize mode while the view is created and
 * returned to pan mode on destroy, and the favorite icon follows a presenter stream subscribed on
 * attach.
 */
package com.dorbetix.dorbetix.ui.ride

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.PicassoLoad
import com.dorbetix.dorbetix.base.SoftKeyboard
import com.dorbetix.dorbetix.workflows.ride.RateRidePresenter

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class RateRideView : BaseView<RateRidePresenter>() {

    private lateinit var comments: EditText
    private lateinit var base: ConstraintLayout
    private lateinit var softKeyboard: SoftKeyboard
    private lateinit var driverRating: List<ImageView>
    private lateinit var serviceRating: List<ImageView>

    /**
     * Both sets are filled in onCreateView by cloning layout resources. keyboardTransition checks
     * `to` against altConstraint to choose the comment text size.
     */
    val normalConstraint = ConstraintSet()
    val altConstraint = ConstraintSet()

    // Icons for unselected and selected rating steps
    internal var unselected: Drawable? = null
    /**
     * Loaded again on each onCreateView. All ten rating icons are given these same two Drawable
     * instances.
     */
    internal var selected: Drawable? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val v = inflater.inflate(R.layout.view_ride_rate, container, false)
        unselected = ContextCompat.getDrawable(v.context, R.drawable.ic_rating_default)
        selected = ContextCompat.getDrawable(v.context, R.drawable.ic_rating_pressed)

        comments = v.findViewById(R.id.comments)
        base = v.findViewById(R.id.base)
        // The watcher is attached to base. Each callback sends its work through a one-item Single
        // observed on the main thread before it changes any view.
        softKeyboard = SoftKeyboard(base, v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        softKeyboard.setSoftKeyboardCallback(object : SoftKeyboard.SoftKeyboardChanged {
            override fun onSoftKeyboardHide() {
                Single.just(Unit).observeOn(AndroidSchedulers.mainThread())
                        .subscribe { _ -> keyboardTransition(normalConstraint, false) }
            }

            override fun onSoftKeyboardShow() {
                Single.just(Unit).observeOn(AndroidSchedulers.mainThread())
                        .subscribe { _ -> keyboardTransition(altConstraint, true) }
            }
        })
        // Lets the root view take focus, which setNormalConstraint requests after closing the
        // keyboard.
        v.isFocusableInTouchMode = true

        driverRating = listOf(
                v.findViewById(R.id.driver0),
                v.findViewById(R.id.driver1),
                v.findViewById(R.id.driver2),
                v.findViewById(R.id.driver3),
                v.findViewById(R.id.driver4)
        )
        serviceRating = listOf(
                v.findViewById(R.id.service0),
                v.findViewById(R.id.service1),
                v.findViewById(R.id.service2),
                v.findViewById(R.id.service3),
                v.findViewById(R.id.service4)
        )

        v.findViewById<ImageView>(R.id.close).setOnClickListener { setNormalConstraint() }
        v.findViewById<ImageView>(R.id.favorite).setOnClickListener { presenter.setFavoriteDriver() }
        // Reads the comment text at the moment of the click, not when the view is built.
        v.findViewById<Button>(R.id.next).setOnClickListener { presenter.onNextClick(v.findViewById<EditText>(R.id.comments).text.toString()) }

        val driver = presenter.trip.driver
        v.findViewById<TextView>(R.id.body).text = activity?.getString(R.string.ride_rate_body)
        PicassoLoad(driver.image, v.findViewById<CircleImageView>(R.id.circleImageView), R.drawable.ic_profile_driver_lg, v.context, transformation = clipLeft)
        v.findViewById<TextView>(R.id.driverBody).text = activity?.getString(R.string.ride_rate_driver, driver.name)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // normalConstraint mirrors the inflated layout. altConstraint comes from a second layout
        // and is applied to the same base view by view id.
        normalConstraint.clone(activity, R.layout.view_ride_rate)
        altConstraint.clone(activity, R.layout.view_ride_rate_alt)

        // The presenter receives 1-based ratings, so tapping the third icon sends 3.
        setClickListeners(driverRating, presenter::setDriverRating)
        setClickListeners(serviceRating, presenter::setServiceRating)

        return v
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Each emitted value is used as a drawable resource id for the favorite icon.
        addDisposable(presenter.favoriteDriverImage
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view.findViewById<ImageView>(R.id.favorite).setImageDrawable(ContextCompat.getDrawable(view.context, it))
            }
        )
    }

    private fun setNormalConstraint() {
        keyboardTransition(normalConstraint, false)
        softKeyboard.closeSoftKeyboard()
        view?.requestFocus()
    }

    /**
     * With five icons, tapping index 2 fills icons 0 through 2 with selected and icons 3 and 4
     * with unselected, then calls function(3). Tapping the same icon again sends the same value
     * again.
     */
    private fun setClickListeners(imageViews : List<ImageView>, function:(Int) -> Unit) {
        imageViews.forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                for 

(i in 0..index) { imageViews[i].setImageDrawable(selected) }
                for 

(i in index + 1 until imageViews.size) { imageViews[i].setImageDrawable(unselected) }
                function(index + 1)
            }
        }
    }

    /**
     * beginDelayedTransition must run before applyTo so the bounds change is captured and
     * animated. Opening takes 250 ms, and closing takes 20 ms so the layout snaps back almost at
     * once.
     */
    internal fun keyboardTransition(to: ConstraintSet, isSoftKeyboardVisible: Boolean) {
        val transition = ChangeBounds()
        transition.interpolator = AccelerateDecelerateInterpolator()
        transition.duration = if (isSoftKeyboardVisible) 250 else 20
        TransitionManager.beginDelayedTransition(base, transition)
        to.applyTo(base)
        // Only altConstraint gives 16sp. Any other set, including normalConstraint, gives 12sp.
        comments.textSize = if (to == altConstraint) 16f else 12f
    }

    /**
     * Removes the keyboard callback and restores pan mode, undoing the resize mode set in
     * onCreateView.
     */
    override fun onDestroy() {
        super.onDestroy()
        softKeyboard.unRegisterSoftKeyboardCallback()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

    }

}

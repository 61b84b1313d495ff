/*
 * Builds the drive onboarding screen: a swipeable pager of presenter-supplied pages, a row of
 * position dots, and sign-in and sign-up buttons whose look changes per page. onCreateView
 * inflates the layout, wires the buttons to the presenter, picks three to five dots from the size
 * of presenter.styles, and installs the adapter and a page listener. Each page selection calls
 * setUpBackground, which restyles the dots, buttons, wallpaper, close icon and header from the
 * style at that index. The helpers at the end of the file show a view when given a positive
 * resource id and hide it otherwise.
 */
package com.dorbetix.dorbetix.ui.main.onboarding.drive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.ui.main.onboarding.SimplePageChangeListener
import com.dorbetix.dorbetix.workflows.onboarding.drive.FTUEEvents
import com.dorbetix.dorbetix.workflows.onboarding.drive.FTUEPresenter
import kotlinx.android.synthetic.main.view_ride_onboarding_parent.view.*
import android.widget.TextView

class DriveFTUEView : BaseView<FTUEPresenter>() {

    /**
     * Filled by the adapter callback and keyed by page position, so the lookup at creation finds
     * page 0 only if the adapter has already reported it.
     */
    private val controllerMap = mutableMapOf<Int, DriveFTUEController>()
    /**
     * Last selected page, which the scroll callback compares with the scrolled position to detect
     * an overscroll past the final page.
     */
    private var currentPosition = 0
    private var currentOffset = 0F

    private lateinit var root : View
    private lateinit var swipeDots : List<ImageView>
    private lateinit var adapter : DriveFTUEAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_ride_onboarding_parent, container, false)
        root.closeBtn.setOnClickListener {
            presenter.handleBack()
        }
        root.signInBtn.setOnClickListener {
            presenter.handler.onSignIn()
        }
        root.signUpBtn.setOnClickListener {
            presenter.handler.onSignUp()
        }
        // Dots 1 to 3 always stay. With 4 styles, dot 4 is added, giving 4 dots. With 2 styles
        // there are still 3 dots. With 7 styles the dots stop at 5.
        val dots = mutableListOf<ImageView>(root.dot1, root.dot2, root.dot3)
        if(presenter.styles.size >= 4) {
            root.dot4.visible()
            dots.add(root.dot4)
        }
        if(presenter.styles.size >= 5) {
            root.dot5.visible()
            dots.add(root.dot5)
        }
        swipeDots = dots

        adapter = DriveFTUEAdapter(this, presenter.contents, {position, page ->
            controllerMap[position] = page as DriveFTUEController
        })

        adapter.setMaxPagesToStateSave(presenter.styles.size)
        root.pager.adapter = adapter
        root.pager.addOnPageChangeListener(
            SimplePageChangeListener(
                { position, offset, dragging ->
                    currentOffset = offset
                    // Leaving the last page by swiping closes the onboarding
                    if(currentPosition == position && currentPosition == (swipeDots.size - 1) && !dragging){
                        // This fires when the scrolled position equals both the current page and
                        // the last dot index while no drag is reported. For example, with 4 dots
                        // this means position 3 while page 3 is current.
                        presenter.handleBack()
                    }

                },
                { position ->
                    setUpBackground(position)
                    // Restyling runs before the stored position changes, so setUpBackground is
                    // given the new index directly.
                    currentPosition = position
                }
            )
        )

        controllerMap[0]?.setUpController()
        // The first page is styled here directly rather than through the selection callback.
        setUpBackground(0)
        return root
    }

    private fun setUpBackground(position: Int) {
        // Every pager position must have an entry in styles, and through setDots it must also be a
        // valid index into swipeDots.
        val currentStyle = presenter.styles[position]

        setDots(position, currentStyle.dotCurrent, currentStyle.dotDefault)
        setButtons(
            currentStyle.signInBtnRes,
            currentStyle.signInBtnTextRes,
            currentStyle.signUpBtnRes,
            currentStyle.signUpBtnTintRes,
            currentStyle.signUpBtnTextRes )

        root.swipeDotsHeader visibleOrGone currentStyle.showSwipeHeader
        root.wallpaper.setBackgroundColor(ContextCompat.getColor(root.context, currentStyle.wallpaperColor))
        root.closeBtn.setImageDrawable(ContextCompat.getDrawable(root.context, currentStyle.closeButtonRes))
        root.rideOnboardingHeader.setDrawableOrHide(currentStyle.headerImageRes)
    }


    /**
     * Every dot first gets currentRes, and then the dot at activeDot is overridden with
     * defaultRes.
     */
    private fun setDots(activeDot : Int, currentRes : Int, defaultRes : Int) {
        swipeDots.forEach {
            it.setImageDrawable(ContextCompat.getDrawable(root.context, currentRes))
        }
        swipeDots[activeDot].setImageDrawable(ContextCompat.getDrawable(root.context, defaultRes))
    }

    private fun setButtons(signInBtnRes: Int, signInBtnTextRes : Int, signUpBtnRes: Int, signUpBtnTintRes: Int, signUpBtnTextRes : Int) {
        // A non-positive id in any required field hides the button. Sign-up needs all three of its
        // ids to be positive.
        if(signInBtnRes > 0 && signInBtnTextRes > 0) {
            root.signInBtn.background = ContextCompat.getDrawable(root.context, signInBtnRes)
            root.signInBtn.setTextColor(ContextCompat.getColor(root.context, signInBtnTextRes))
            root.signInBtn.visible()
        } else {
            root.signInBtn.gone()
        }

        if(signUpBtnRes > 0 && signUpBtnTintRes > 0 && signUpBtnTextRes > 0) {
            root.signUpBtn.background = ContextCompat.getDrawable(root.context, signUpBtnRes)
            root.signUpBtn.backgroundTintList = ContextCompat.getColorStateList(root.context, signUpBtnTintRes)
            root.signUpBtn.setTextColor(ContextCompat.getColor(root.context, signUpBtnTextRes))
            root.signUpBtn.visible()
        } else {
            root.signUpBtn.gone()
        }
    }
}

private val DATA = "data"

/**
 * A positive res shows the view and loads its text. Zero or a negative value hides the view
 * instead.
 */
internal fun setTextOrHide(view: TextView, res : Int) = with(view) {
    if(res > 0) {
        visible()
        text = context.getText(res)
    } else {
        gone()
    }
}

/**
 * Declared infix so it can be called as `view setDrawableOrHide res`, as setUpBackground does for
 * the header image.
 */
internal infix fun ImageView.setDrawableOrHide(res : Int) {
    if(res > 0) {
        visible()
        setImageDrawable(ContextCompat.getDrawable(context, res))
    } else {
        gone()
    }
}

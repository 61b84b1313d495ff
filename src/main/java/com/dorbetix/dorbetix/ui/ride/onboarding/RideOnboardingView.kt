/*
 * Runs a three-page swipeable ride onboarding screen on a ViewPager whose pages are Conductor
 * routers, each rooted with a RideOnboardingController that gets its page index under the POSITION
 * key. onCreateView inflates the layout, caches the dots and both close icons, wires the pager,
 * then draws page 0's state. A page-change listener keeps currentPosition in step with the
 * selected page and repaints the dots, background and close icon. Swiping onward from the last
 * page, the close button and back all go to the presenter's onCloseRideOnboarding handler.
 */
package com.dorbetix.dorbetix.ui.ride.onboarding

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.ui.main.onboarding.SimplePageChangeListener
import com.dorbetix.dorbetix.workflows.ride.onboarding.RideOnboardingPresenter

/**
 * Bundle key under which each RideOnboardingController receives its page index.
 */
const val POSITION = "position"

class RideOnboardingView : BaseView<RideOnboardingPresenter>() {
    private val PAGE_COUNT = 3
    /**
     * Filled only inside configureRouter, so a page has an entry only after its router has been
     * configured; lookups can return null.
     */
    private val controllerMap = mutableMapOf<Int, RideOnboardingController>()
    /**
     * Last selected page, compared with the scroll position to detect a swipe past the final page.
     */
    private var currentPosition = 0
    private var currentOffset = 0f
    private lateinit var root: View
    private lateinit var swipeDots: List<ImageView>
    private lateinit var close: ImageView
    private lateinit var altClose: Drawable
    private lateinit var stdClose: Drawable

    private val adapter: RouterPagerAdapter = object : RouterPagerAdapter(this) {
        override fun configureRouter(router: Router, position: Int) {
            // A router that already has a root keeps its controller, and that controller is not
            // added to controllerMap again.
            if (!router.hasRootController()) {
                val page1 = RideOnboardingController(Bundle().apply { putInt(POSITION, position) })
                router.setRoot(RouterTransaction.with(page1))
                controllerMap[position] = page1
            }
        }
        override fun getCount(): Int = PAGE_COUNT
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_ride_onboarding_parent, container, false)
        close = root.findViewById(R.id.closeBtn)
        close.setOnClickListener {
            presenter.handler.onCloseRideOnboarding()
        }
        val dots = arrayOf(root.findViewById<ImageView>(R.id.dot1),
                root.findViewById<ImageView>(R.id.dot2),
                root.findViewById<ImageView>(R.id.dot3))
        swipeDots = dots.toList()
        val getDrawable = { resId : Int -> ContextCompat.getDrawable(root.context, resId)!! }
        altClose = getDrawable(R.drawable.ic_button_onboarding_close)
        stdClose = getDrawable(R.drawable.ic_button_close)

        // With the limit equal to PAGE_COUNT, the state of all three pages can be saved.
        adapter.setMaxPagesToStateSave(PAGE_COUNT)
        val pager = root.findViewById<ViewPager>(R.id.pager)
        pager.adapter = adapter
        pager.addOnPageChangeListener(SimplePageChangeListener(
                onScrolled = { position: Int, positionOffset: Float, positionOffsetPixels: Boolean ->
                    currentOffset = positionOffset
                    // Swiping on past the last page closes the onboarding
                    if (currentPosition == position && currentPosition == (swipeDots.size - 1) && !positionOffsetPixels) {
                        // The check runs on every scroll callback that meets the condition, not
                        // once per gesture.
                        presenter.handler.onCloseRideOnboarding()
                    }
                },
                onSelected = { position: Int ->
                    //show active page dot
                    (0 until PAGE_COUNT).forEach {
                        // Every dot is reset to the ring icon before the selected one is marked;
                        // for pages 1 and 2, setUpBackground then replaces these with the ride
                        // variants through setDots, while page 0 keeps these icons.
                        swipeDots[it].setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_sliderring_onboarding))
                    }
                    swipeDots[position].setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_slideractive_onboarding))

                    setUpBackground(position)
                    setCloseImage(position)
                    currentPosition = position
                }
        ))

        // The starting page does not go through onSelected, so the first dot is marked active here
        // by hand.
        val dot1 = root.findViewById<ImageView>(R.id.dot1)
        dot1.setImageDrawable(ContextCompat.getDrawable(root.context,R.drawable.ic_slideractive_onboarding))

        // The safe call does nothing if page 0's router has not been configured yet.
        controllerMap[0]?.setUpController()
        setUpBackground(0)
        return root
    }

    override fun handleBack(): Boolean {
        presenter.handler.onCloseRideOnboarding()
        // Returning true consumes the back press, so the close handler takes its place.
        return true
    }

    private fun setCloseImage(position: Int) {
        // Page 0 gets the onboarding close icon; pages 1 and 2 get the standard one.
        val closeImage = when(position) {
            0 -> altClose

            else ->  stdClose
        }
        close.setImageDrawable(closeImage)
    }

    private fun setUpBackground(position: Int) {
        // The header is hidden first, and only page 0 shows it again.
        root.findViewById<AppCompatTextView>(R.id.swipeDotsHeader).gone()
        // Setup background and image here
        when(position){
            // Page 0 uses a drawable as the full background and hides the header image; it resets
            // dots 2 and 3 but leaves dot 1 as the caller set it.
            0 -> {
                root.findViewById<AppCompatTextView>(R.id.swipeDotsHeader).visible()
                root.findViewById<ConstraintLayout>(R.id.wallpaper).background = ContextCompat.getDrawable(root.context, R.drawable.ride_onboarding_1)

                root.findViewById<ImageView>(R.id.dot2).setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_sliderring_onboarding))
                root.findViewById<ImageView>(R.id.dot3).setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_sliderring_onboarding))
                root.findViewById<ImageView>(R.id.rideOnboardingHeader).gone()
            }
            // Pages 1 and 2 share a white background and a visible header image, differing only in
            // that image.
            1 -> {
                root.findViewById<ConstraintLayout>(R.id.wallpaper).setBackgroundColor(ContextCompat.getColor(root.context, R.color.primary_white))
                root.findViewById<ImageView>(R.id.rideOnboardingHeader).setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ride_onboarding_2))
                setDots(position)
                root.findViewById<ImageView>(R.id.rideOnboardingHeader).visible()
            }
            2 -> {
                root.findViewById<ConstraintLayout>(R.id.wallpaper).setBackgroundColor(ContextCompat.getColor(root.context, R.color.primary_white))
                root.findViewById<ImageView>(R.id.rideOnboardingHeader).setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ride_onboarding_3))
                setDots(position)
                root.findViewById<ImageView>(R.id.rideOnboardingHeader).visible()
            }
            else -> {}
        }
    }

    /**
     * activeDot must lie in 0..2, because swipeDots holds three views and any other value throws.
     */
    private fun setDots(activeDot: Int) {
        swipeDots.forEach {
            it.setImageDrawable(
                ContextCompat.getDrawable(
                    root.context, R.drawable.ic_sliderring_ride_onboarding)
            )
        }
        swipeDots[activeDot].setImageDrawable(
            ContextCompat.getDrawable(root.context,
                R.drawable.ic_slideractive_ride_onboarding))
    }
}

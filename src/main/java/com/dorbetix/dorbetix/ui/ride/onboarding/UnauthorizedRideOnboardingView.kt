/*
 * Runs a four-page ride onboarding pager for signed-out users, with sign-in, sign-up and close
 * actions forwarded to the presenter's handler. onCreateView wires the pager and buttons, then
 * styles page 0. On each page selection, the swipe dots, close icon, wallpaper, header image and
 * button styling are restyled to match that page. The adapter creates one controller per page and
 * records it in controllerMap, which onCreateView reads for page 0.
 */
package com.dorbetix.dorbetix.ui.ride.onboarding

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.ui.main.onboarding.SimplePageChangeListener
import com.dorbetix.dorbetix.workflows.ride.onboarding.UnauthorizedRideOnboardingPresenter
import kotlinx.android.synthetic.main.view_ride_onboarding_parent.view.*

class UnauthorizedRideOnboardingView : BaseView<UnauthorizedRideOnboardingPresenter>() {
    private lateinit var root: View
    private lateinit var close: ImageView
    private lateinit var swipeDots: List<ImageView>
    private lateinit var altClose: Drawable
    private lateinit var stdClose: Drawable

    // Holds the last scroll fraction reported by the pager; nothing else here reads it.
    private var currentOffset = 0f
    // Updated only at the end of onSelected, so during a scroll it still names the previously
    // selected page.
    private var currentPosition = 0
    // Must equal the size of swipeDots, since page positions index that list directly.
    private val PAGE_COUNT = 4

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_ride_onboarding_parent, container, false)
        close = root.closeBtn
        close.setOnClickListener { presenter.handler.onCloseRideOnboarding() }

        // The !! turns a missing drawable into a crash at creation time instead of a null icon
        // later.
        fun getDrawable(i: Int) = ContextCompat.getDrawable(root.context, i)!!
        altClose = getDrawable(R.drawable.ic_button_onboarding_close)
        stdClose = getDrawable(R.drawable.ic_button_close)

        // The order dot1 to dot4 maps page index to dot, so position 2 highlights dot3.
        swipeDots = listOf(root.dot1, root.dot2, root.dot3, root.dot4)
        root.dot4.visible()
        root.signInBtn.visible()
        root.signUpBtn.visible()

        root.signInBtn.setOnClickListener { presenter.handler.onSignIn() }
        root.signUpBtn.setOnClickListener { presenter.handler.onSignUp() }

        // Keeps the saved state of all four pages instead of the adapter's default limit.
        adapter.setMaxPagesToStateSave(PAGE_COUNT)
        root.pager.adapter = adapter
        // onSelected fires only on a page change, so onCreateView styles page 0 by hand further
        // down.
        root.pager.addOnPageChangeListener(SimplePageChangeListener(
            onScrolled = { position, positionOffset, positionOffsetPixels ->
                currentOffset = positionOffset

                if (currentPosition == position && currentPosition == PAGE_COUNT - 1) {
                    // Reached only while the last page (index 3) is both current and the page
                    // being scrolled, so swiping past the end can close onboarding.
                    if (!positionOffsetPixels) {
                        presenter.handler.onCloseRideOnboarding()
                    }
                }
            },
            onSelected = { position ->
                for (i in 0 until PAGE_COUNT) {
                    // Resets every dot to the plain onboarding ring before marking one active; for
                    // pages 1 to 3, setUpBackground then replaces these via setDots with the ride
                    // variants.
                    swipeDots[i].setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_sliderring_onboarding))
                }
                swipeDots[position].setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_slideractive_onboarding))
                setCloseImage(position)
                setUpBackground(position)

                currentPosition = position
            }))

        // Marks the first dot by hand because no selection event has fired yet.
        root.dot1.setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_slideractive_onboarding))
        // The safe call makes this a no-op if the adapter has not yet created page 0's controller.
        controllerMap[0]?.setUpController()

        setUpBackground(0)

        return root
    }

    // Returning true consumes the back press, so closing is left entirely to the handler.
    override fun handleBack(): Boolean {
        presenter.handler.onCloseRideOnboarding()
        return true
    }

    private fun setCloseImage(position: Int) {
        // Only page 0 gets the alternate close icon, matching its full-bleed wallpaper; pages 1 to
        // 3 share the standard one.
        val img = when (position) {
            0 -> altClose
            else -> stdClose
        }
        close.setImageDrawable(img)
    }

    // Example for position 2: white wallpaper, ride_onboarding_3 header, setDots(2) marks dot3,
    // and blue buttons; the dots header stays hidden because it is only re-shown for page 0.
    private fun setUpBackground(position: Int) {
        // Hidden first so that only the page-0 branch shows it again.
        root.swipeDotsHeader.gone()
        when (position) {
            0 -> {
                root.swipeDotsHeader.visible()
                root.wallpaper.background = ContextCompat.getDrawable(root.context, R.drawable.ride_onboarding_1)
                root.dot2.setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_sliderring_onboarding))
                root.dot3.setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_sliderring_onboarding))
                root.dot4.setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_sliderring_onboarding))

                // Page 0 inverts the button colours (white sign-up, white sign-in text) against
                // the image wallpaper; setButtons restores the blue scheme for the other pages.
                root.signInBtn.background = ContextCompat.getDrawable(root.context, R.drawable.custom_prelogin_sign_in)
                root.signInBtn.setTextColor(ContextCompat.getColor(root.context, R.color.primary_white))
                root.signUpBtn.backgroundTintList = ContextCompat.getColorStateList(root.context, R.color.primary_white)
                root.signUpBtn.background = ContextCompat.getDrawable(root.context, R.drawable.custom_prelogin_sign_in)
                root.signUpBtn.setTextColor(ContextCompat.getColor(root.context, R.color.primary_blue))

                root.rideOnboardingHeader.gone()
            }
            1 -> {
                root.wallpaper.setBackgroundColor(ContextCompat.getColor(root.context, R.color.primary_white))
                root.rideOnboardingHeader.setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ride_onboarding_2))
                setDots(position)
                setButtons()
                root.rideOnboardingHeader.visible()
            }
            2 -> {
                root.wallpaper.setBackgroundColor(ContextCompat.getColor(root.context, R.color.primary_white))
                root.rideOnboardingHeader.setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ride_onboarding_3))
                setDots(position)
                setButtons()
                root.rideOnboardingHeader.visible()
            }
            3 -> {
                root.wallpaper.setBackgroundColor(ContextCompat.getColor(root.context, R.color.primary_white))
                root.rideOnboardingHeader.setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ride_onboarding_ua_4))
                setDots(position)
                setButtons()
                root.rideOnboardingHeader.visible()
            }
        }


    }

    // Throws IndexOutOfBoundsException if activeDot is outside 0 to 3.
    private fun setDots(activeDot: Int) {
        for (i in swipeDots) {
            i.setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_sliderring_ride_onboarding))
        }
        swipeDots[activeDot].setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_slideractive_ride_onboarding))
    }

    private fun setButtons() {
        root.signInBtn.background = ContextCompat.getDrawable(root.context, R.drawable.blue_sign_in_list)
        root.signInBtn.setTextColor(ContextCompat.getColor(root.context, R.color.primary_blue))
        root.signUpBtn.background = ContextCompat.getDrawable(root.context, R.drawable.blue_rounded_rectangle)
        root.signUpBtn.backgroundTintList = ContextCompat.getColorStateList(root.context, R.color.support_blue)
        root.signUpBtn.setTextColor(ContextCompat.getColor(root.context, R.color.primary_white))
    }

    // Filled only by configureRouter, keyed by page position.
    private val controllerMap = mutableMapOf<Int, UnauthorizedRideOnboardingController>()
    private val adapter = object : RouterPagerAdapter(this) {
        override fun configureRouter(router: Router, position: Int) {
            // Leaves a router that already has a root untouched, so its existing controller is
            // kept and is not added to controllerMap.
            if (!router.hasRootController()) {
                // The page index is passed in the bundle under "position" so the controller can
                // pick its own content.
                val page = UnauthorizedRideOnboardingController(Bundle().apply { putInt("position", position) })
                router.setRoot(RouterTransaction.with(page))
                controllerMap[position] = page
            }
        }

        override fun getCount(): Int {
            return PAGE_COUNT
        }
    }
}

/*
 * Shows a five-page onboarding pager whose pages are OnboardingController instances, created by a
 * RouterPagerAdapter and each given its page index in a Bundle. onCreateView inflates the layout
 * and connects the close, sign-in and sign-up buttons to the presenter. It also adds a page-change
 * listener that restyles the swipe dots and background, reports swipe direction to the presenter,
 * and closes onboarding from the last page. Both listener callbacks read currentPosition, and the
 * select callback updates it only after the swipe direction is worked out. onAttach shows location
 * dialogs whose tag picks the title, the button text and the action sent back to the presenter.
 */
package com.dorbetix.dorbetix.ui.main.onboarding

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.dorbetix.dorbetix.AnalyticsScreenName
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.ui.custom.ActionDialog
import com.dorbetix.dorbetix.workflows.onboarding.OnboardingPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.view_onboarding_parent.view.*

private const val PAGE_COUNT = 5

/**
 * Bundle key under which each page controller receives its zero-based page index.
 */
const val POSITION = "position"

class OnboardingView : DialogHostView<OnboardingPresenter>() {

    /**
     * Filled only when a page router first gets its root controller; onCreateView reads entry 0,
     * and the safe call skips it if that page has not been configured yet.
     */
    private val controllerMap = mutableMapOf<Int, OnboardingController>()
    private val adapter = object : RouterPagerAdapter(this) {
        override fun getCount(): Int { return PAGE_COUNT }
        override fun configureRouter(router: Router, position: Int) {
            // A router that already has a root, for example one restored from saved state, keeps
            // its controller, so no new one is created and the map is not updated for that page.
            if (!router.hasRootController()) {
                val controller = OnboardingController(Bundle().apply { putInt(POSITION, position) })
                router.setRoot(RouterTransaction.with(controller))
                controllerMap[position] = controller
            }
        }
    }
    private var isAnimating = false
    private var isDragging = false
    /**
     * Last selected page index, starting at 0 to match the dot and background set directly at the
     * end of onCreateView.
     */
    private var currentPosition = 0
    private var currentOffset = 0f
    private lateinit var root: View
    private lateinit var swipeDots: List<ImageView>

    /**
     * Indexed by page position, so it needs PAGE_COUNT entries in page order; swipe events look it
     * up with the page being left.
     */
    private val analyticsScreenNames = listOf(
        AnalyticsScreenName.ONBOARDING_LANDING,
        AnalyticsScreenName.ONBOARDING_DRIVE,
        AnalyticsScreenName.ONBOARDING_RIDE,
        AnalyticsScreenName.ONBOARDING_SCHEDULING,
        AnalyticsScreenName.ONBOARDING_READY
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.view_onboarding_parent, container, false).apply {
            //Set Listeners
            closeBtn.setOnClickListener { presenter.handler.onCloseOnboarding() }
            signInBtn.setOnClickListener { presenter.handler.onSignIn() }
            signUpBtn.setOnClickListener { presenter.signUp() }
        }

        // Dot order must match page order and hold PAGE_COUNT views, because the selection
        // callback indexes it from 0 until PAGE_COUNT.
        swipeDots = listOf(root.dot1, root.dot2, root.dot3, root.dot4, root.dot5)
        root.tabLayout.setupWithViewPager(root.pager)
        root.pager.adapter = adapter.apply {
            // Keeps saved state for every page, not only for those near the current one.
            setMaxPagesToStateSave(PAGE_COUNT)
        }

        root.pager.addOnPageChangeListener(
            SimplePageChangeListener(
                { position, positionOffset, dragging -> //onPageScrolled
                    this.currentOffset = positionOffset
                    // Closes onboarding whenever a scroll callback reports the last page while
                    // that page is the selected one and dragging is false.
                    if (currentPosition == position) {
                        // Scrolling on past the last page closes the onboarding
                        if (currentPosition == PAGE_COUNT - 1) {
                            if (!dragging) {
                                presenter.handler.onCloseOnboarding()
                            }
                        }
                    }
                },
                { position -> //onPageSelected
                    //Set Swipe dots
                    for (i in 0 until PAGE_COUNT) {
                        // Resets every dot to the ring drawable first, so that only the newly
                        // selected dot shows the active drawable.
                        swipeDots[i].setImageDrawable(
                            ContextCompat.getDrawable(
                                root.context,
                                R.drawable.ic_sliderring_onboarding
                            )
                        )
                    }
                    swipeDots[position].setImageDrawable(
                        ContextCompat.getDrawable(
                            root.context,
                            R.drawable.ic_slideractive_onboarding
                        )
                    )
                    setUpBackground(position)
                    // Direction is decided before currentPosition changes, so the event names the
                    // page being left; moving from page 1 to 2 reports ONBOARDING_DRIVE with
                    // "next_screen". If the positions are equal, no event is sent.
                    if (currentPosition < position) {
                        //swiping right
                        presenter.onSwipe(
                            analyticsScreenNames[currentPosition].value,
                            "next_screen"
                        )
                    } else if (currentPosition > position) {
                        //swiping left
                        presenter.onSwipe(
                            analyticsScreenNames[currentPosition].value,
                            "prior_screen"
                        )
                    }
                    // Must stay last, because the comparison above and the scroll callback both
                    // depend on the previous value until this point.
                    currentPosition = position
                }
            )
        )

        // The starting page's dot and background are set here rather than left to the selection
        // callback, matching currentPosition 0.
        root.dot1.setImageDrawable(
            ContextCompat.getDrawable(
                root.context,
                R.drawable.ic_slideractive_onboarding
            )
        )
        controllerMap[0]?.setUpController()
        setUpBackground(0)
        return root
    }

    override fun onAttach(view: View) {
        // Each emitted tag is passed to showDialog on the main thread, because showing the dialog
        // touches views.
        addDisposable(
            presenter.showNoLocationDialog
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { showDialog(true, it) }
        )
    }

    /**
     * Turns a dialog tag into a title and a button string. "settings" shares the not-permitted
     * title with "allow" but has its own button. An unknown tag is logged and falls back to the
     * "allow" pair. The original tag is still passed to onDialogActionTapped, so the presenter
     * gets the tag that was asked for.
     */
    override fun onCreateDialog(tag: String): Dialog {
        val title: Int
        val button: Int
        when (tag) {
            "allow" -> {
                title = R.string.map_location_not_permitted_dialog
                button = R.string.map_location_allow_button
            }
            "enable" -> {
                title = R.string.map_location_not_enabled_dialog
                button = R.string.map_location_enable_button
            }
            "settings" -> {
                title = R.string.map_location_not_permitted_dialog
                button = R.string.map_location_settings_button
            }
            else -> {
                Log.d(this::class.simpleName ?: "Anonymous", "Unknown tag: $tag")
                title = R.string.map_location_not_permitted_dialog
                button = R.string.map_location_allow_button
            }
        }
        return ActionDialog(activity) {
            this.title = getString(title)
            actionText = getString(button)
            action = { presenter.onDialogActionTapped(tag) }
        }
    }

    /**
     * Pages 0 and 4 use a drawable wallpaper and pages 1 to 3 a solid color, and the sign-up text
     * color is set for each page. Any position outside 0 to 4 leaves both unchanged.
     */
    private fun setUpBackground(position: Int) {
        when(position) {
            0 -> {
                root.wallpaper.apply {
                    background = ContextCompat.getDrawable(root.context, R.drawable.onboarding_screen1)
                }
                root.signUpBtn.apply {
                    setTextColor(ContextCompat.getColor(root.context, R.color.support_blue))
                }
            }
            1 -> {
                root.wallpaper.apply {
                    setBackgroundColor(ContextCompat.getColor(root.context, R.color.bg_blue))
                }
                root.signUpBtn.apply {
                    setTextColor(ContextCompat.getColor(root.context, R.color.support_blue))
                }
            }
            2 -> {
                root.wallpaper.apply {
                    setBackgroundColor(ContextCompat.getColor(root.context, R.color.bg_green))
                }
                root.signUpBtn.apply {
                    setTextColor(ContextCompat.getColor(root.context, R.color.bg_green))
                }
            }
            3 -> {
                root.wallpaper.apply {
                    setBackgroundColor(ContextCompat.getColor(root.context, R.color.bg_gray))
                }
                root.signUpBtn.apply {
                    setTextColor(ContextCompat.getColor(root.context, R.color.bg_gray))
                }
            }
            4 -> {
                root.wallpaper.apply {
                    background = ContextCompat.getDrawable(root.context, R.drawable.onboarding_screen5)
                }
                root.signUpBtn.apply {
                    setTextColor(ContextCompat.getColor(root.context, R.color.bg_gray))
                }
            }
        }
    }
}

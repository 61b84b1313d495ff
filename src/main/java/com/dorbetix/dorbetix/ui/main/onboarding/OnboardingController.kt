/*
 * Fills one onboarding page from the position argument, 0 to 4: each position sets its own image,
 * header and message, and only position 0 shows the separator and margin holder. setUpController
 * runs when the view is created. setAnimation gives the image, header and message a one-second
 * slide-in and can first re-run the setup.
 */
package com.dorbetix.dorbetix.ui.main.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.RestoreViewOnCreateController
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible

class OnboardingController(args: Bundle) : RestoreViewOnCreateController(args) {

    private lateinit var root: View
    /**
     * Read once from the arguments; Bundle.getInt gives 0 when the key is absent, which selects
     * the first page.
     */
    private val position: Int = args.getInt("position")

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup,
            savedViewState: Bundle?
    ): View {
        // root must be set before setUpController, which looks up every view through it.
        root = inflater.inflate(R.layout.view_onboarding_child, container, false)
        setUpController()
        return root
    }

    /**
     * Starts one parent width to the right (1.0 relative to the parent) and ends at the view's own
     * place with no vertical move, so the view slides in from the right.
     */
    private fun leftToRightAnimation(): Animation =
            TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f
            )

    /**
     * Sets a 1000 ms duration with accelerating speed and returns the same instance.
     */
    private fun setAnimationProperties(animation: Animation): Animation {
        with(animation) {
            duration = 1000
            interpolator = AccelerateInterpolator()
        }

        return animation
    }

    fun setUpController() {
        // Both views start hidden and only position 0 shows them again, so a rerun of setup sets
        // them afresh.
        val separator: LinearLayout = root.findViewById(R.id.separator)
        gone(separator)
        val marginHolder: LinearLayout = root.findViewById(R.id.marginHolder)
        gone(marginHolder)
        // Positions 0 and 1 also make the background transparent; 2 and 3 keep the layout's
        // background; 4 clears the image. Any other value only hides the two views and leaves the
        // layout's default texts.
        when (position) {
            0 -> {
                root.setBackgroundColor(ContextCompat.getColor(root.context, android.R.color.transparent))
                root.findViewById<ImageView>(R.id.decor)
                        .setImageDrawable(ContextCompat.getDrawable(root.context,
                                R.drawable.ic_route_onboarding))
                // The text is null when the controller has no activity.
                root.findViewById<TextView>(R.id.header).text =
                        activity?.getString(R.string.onboarding_where)
                root.findViewById<TextView>(R.id.content).text =
                        activity?.getString(R.string.onboarding_where_message)
                val separator: LinearLayout = root.findViewById(R.id.separator)
                visible(separator)
                val marginHolder: LinearLayout = root.findViewById(R.id.marginHolder)
                visible(marginHolder)
            }
            1 -> {
                root.setBackgroundColor(ContextCompat.getColor(root.context, android.R.color.transparent))
                root.findViewById<ImageView>(R.id.decor)
                        .setImageDrawable(ContextCompat.getDrawable(root.context,
                                R.drawable.ic_drive_onboarding))
                root.findViewById<TextView>(R.id.header).text =
                        activity?.getString(R.string.onboarding_drive_yourself)
                root.findViewById<TextView>(R.id.content).text =
                        activity?.getString(R.string.onboarding_choose_car)
            }
            2 -> {
                root.findViewById<ImageView>(R.id.decor)
                        .setImageDrawable(ContextCompat.getDrawable(root.context,
                                R.drawable.ic_ride_onboarding))
                root.findViewById<TextView>(R.id.header).text =
                        activity?.getString(R.string.onboarding_get_ride)
                root.findViewById<TextView>(R.id.content).text =
                        activity?.getString(R.string.onboarding_ride_message)
            }
            3 -> {
                root.findViewById<ImageView>(R.id.decor)
                        .setImageDrawable(ContextCompat.getDrawable(root.context,
                                R.drawable.ic_reserve_onboarding))
                root.findViewById<TextView>(R.id.header).text =
                        activity?.getString(R.string.onboarding_schedule)
                root.findViewById<TextView>(R.id.content).text =
                        activity?.getString(R.string.onboarding_schedule_message)
            }
            4 -> {
                root.findViewById<ImageView>(R.id.decor).setImageDrawable(null)
                root.findViewById<TextView>(R.id.header).text =
                        activity?.getString(R.string.onboarding_ready)
                root.findViewById<TextView>(R.id.content).text =
                        activity?.getString(R.string.onboarding_get_going)
            }
        }
    }

    /**
     * Requires onCreateView to have run, since root is lateinit. Each of the three views gets its
     * own animation instance, and restart=true re-applies the page content first.
     */
    fun setAnimation(restart: Boolean = false) {
        if (restart)
            setUpController()
        root.findViewById<ImageView>(R.id.decor)
                .animation = setAnimationProperties(leftToRightAnimation())
        root.findViewById<TextView>(R.id.header)
                .animation = setAnimationProperties(leftToRightAnimation())
        root.findViewById<TextView>(R.id.content)
                .animation = setAnimationProperties(leftToRightAnimation())
    }
}

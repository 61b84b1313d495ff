/*
 * Builds one onboarding page from a shared layout, picking its content by a page position passed
 * in the constructor's Bundle. The init block reads that position once, and onCreateView inflates
 * a fresh view into root, then calls setUpController. setUpController first hides every optional
 * text view, then shows and fills the ones the chosen page needs. Positions 0 to 3 each have a
 * layout; any other value leaves all the optional text views hidden.
 */
package com.dorbetix.dorbetix.ui.ride.onboarding

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.bluelinelabs.conductor.RestoreViewOnCreateController
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible

class UnauthorizedRideOnboardingController(args: Bundle) : RestoreViewOnCreateController(args) {

    /**
     * Read from the "position" key; Bundle.getInt returns 0 when the key is missing, so a Bundle
     * without it shows the first page.
     */
    private var position: Int
    /**
     * Set only in onCreateView, so setUpController must not run before that, or the lateinit
     * access throws.
     */
    private lateinit var root: View

    init {
        position = args.getInt("position")
    }

    /**
     * Each call inflates a new view, so the page is rebuilt from the layout defaults every time;
     * savedViewState is not read here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_ride_onboarding_child, container, false)
        setUpController()
        return root
    }

    fun setUpController() {
        //Set all unique views to gone and set each scenario below
        gone(root.findViewById<TextView>(R.id.contentHeader))
        // Hiding these first means a page shows only what its branch makes visible, whatever
        // visibility the layout gives them.
        gone(root.findViewById<TextView>(R.id.rideOnboardingContentHeader1))
        gone(root.findViewById<TextView>(R.id.rideOnboardingContent1))
        gone(root.findViewById<TextView>(R.id.rideOnboardingContentHeader2))
        gone(root.findViewById<TextView>(R.id.rideOnboardingContent2))
        gone(root.findViewById<TextView>(R.id.rideOnboardingContentHeader3))
        gone(root.findViewById<TextView>(R.id.rideOnboardingContent3))
        gone(root.findViewById<AppCompatTextView>(R.id.decorLabel))
        gone(root.findViewById<TextView>(R.id.content))
        gone(root.findViewById<TextView>(R.id.content2))

        // Only the positions 0 to 3 match; no else branch exists, so other values keep just the
        // reset above and leave the decor image as inflated.
        when(position){
            0 -> {
                // Only this page clears the root background; the other pages keep the layout's
                // own.
                root.setBackgroundColor(ContextCompat.getColor(root.context, android.R.color.transparent))
                root.findViewById<ImageView>(R.id.decor).setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_ride_onboarding))
                // When the controller has no activity, getString is skipped and setText gets null,
                // which leaves the text empty.
                root.findViewById<TextView>(R.id.contentHeader).setText(activity?.getString(R.string.onboarding_auth_ride_welcome_label))
                visible(root.findViewById<TextView>(R.id.contentHeader))
                visible(root.findViewById<TextView>(R.id.content))
                root.findViewById<TextView>(R.id.content).setText(activity?.getString(R.string.onboarding_auth_ride_welcome_body))
                // The size is in pixels: the font_tiny dimension when the activity is present,
                // otherwise 32 pixels.
                root.findViewById<TextView>(R.id.content).setTextSize(TypedValue.COMPLEX_UNIT_PX, activity?.resources?.getDimension(R.dimen.font_tiny) ?: 32f)
            }

            1 -> {
                // Only this page hides the decor image; pages 2 and 3 keep it with the layout's
                // own drawable.
                gone(root.findViewById<ImageView>(R.id.decor))
                visible(root.findViewById<TextView>(R.id.rideOnboardingContentHeader1))
                root.findViewById<TextView>(R.id.rideOnboardingContentHeader1).setText(activity?.getString(R.string.onboarding_auth_ride_more_time_label))
                visible(root.findViewById<TextView>(R.id.rideOnboardingContent1))
                root.findViewById<TextView>(R.id.rideOnboardingContent1).setText(activity?.getString(R.string.onboarding_auth_ride_more_time_body))
                visible(root.findViewById<TextView>(R.id.rideOnboardingContentHeader2))
                root.findViewById<TextView>(R.id.rideOnboardingContentHeader2).setText(activity?.getString(R.string.onboarding_auth_ride_travel_label))
                visible(root.findViewById<TextView>(R.id.rideOnboardingContent2))
                root.findViewById<TextView>(R.id.rideOnboardingContent2).setText(activity?.getString(R.string.onboarding_auth_ride_travel_body))
            }

            2 -> {
                // This page pairs the general content text with two header and body pairs.
                visible(root.findViewById<TextView>(R.id.content))
                root.findViewById<TextView>(R.id.content).setText(activity?.getString(R.string.onboarding_ride_message))
                visible(root.findViewById<TextView>(R.id.rideOnboardingContentHeader1))
                root.findViewById<TextView>(R.id.rideOnboardingContentHeader1).setText(activity?.getString(R.string.onboarding_auth_choices_label))
                visible(root.findViewById<TextView>(R.id.rideOnboardingContent1))
                root.findViewById<TextView>(R.id.rideOnboardingContent1).setText(activity?.getString(R.string.onboarding_auth_choices_body))
                visible(root.findViewById<TextView>(R.id.rideOnboardingContentHeader2))
                root.findViewById<TextView>(R.id.rideOnboardingContentHeader2).setText(activity?.getString(R.string.onboarding_auth_consistent_label))
                visible(root.findViewById<TextView>(R.id.rideOnboardingContent2))
                root.findViewById<TextView>(R.id.rideOnboardingContent2).setText(activity?.getString(R.string.onboarding_auth_consistent_body))
            }
            // This page shows the first pair and only the second header; rideOnboardingContent2
            // stays hidden from the reset.
            3 -> {
                visible(root.findViewById<TextView>(R.id.rideOnboardingContentHeader1))
                root.findViewById<TextView>(R.id.rideOnboardingContentHeader1).setText(activity?.getString(R.string.onboarding_auth_covered_label))
                visible(root.findViewById<TextView>(R.id.rideOnboardingContent1))
                root.findViewById<TextView>(R.id.rideOnboardingContent1).setText(activity?.getString(R.string.onboarding_auth_covered_body))
                visible(root.findViewById<TextView>(R.id.rideOnboardingContentHeader2))
                root.findViewById<TextView>(R.id.rideOnboardingContentHeader2).setText(activity?.getString(R.string.onboarding_auth_relax_label))
            }
        }
    }

}

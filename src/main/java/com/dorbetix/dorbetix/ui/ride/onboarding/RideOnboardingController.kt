/*
 * Builds one page of a ride onboarding sequence as a Conductor controller, picking its content by
 * the integer "position" read from the constructor arguments. onCreateView inflates the shared
 * child layout, keeps it in root, then calls setUpController. That method hides every optional
 * header, body and label view, then shows and fills only the ones the page needs, with text from
 * string resources loaded through the host activity.
 */
package com.dorbetix.dorbetix.ui.ride.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.bluelinelabs.conductor.RestoreViewOnCreateController
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible

import kotlinx.android.synthetic.main.view_ride_onboarding_child.view.*

class RideOnboardingController(args: Bundle): RestoreViewOnCreateController(args) {
    // Assigned only in onCreateView, so calling setUpController before the view exists throws on
    // this uninitialized lateinit property.
    private lateinit var root: View
    // Read once at construction, and Bundle.getInt gives 0 when the key is missing, so such a
    // controller shows the welcome page.
    private var position: Int = args.getInt("position")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_ride_onboarding_child, container, false)
        // Must follow the assignment of root, since setUpController reaches every view through it.
        setUpController()
        return root
    }


    // The hide-first step gives every page the same starting state. A position other than 0, 1 or
    // 2 matches no branch and leaves decor, content and content2 as inflated.
    fun setUpController() {

        root.rideOnboardingContentHeader1.gone()
        root.rideOnboardingContent1.gone()
        root.rideOnboardingContentHeader2.gone()
        root.rideOnboardingContent2.gone()
        root.rideOnboardingContentHeader3.gone()
        root.rideOnboardingContent3.gone()
        root.decorLabel.gone()

        when (position) {
            // Welcome page: decor label, image and two text lines, with a transparent background.
            0 -> {
                root.decorLabel.visible()
                root.setBackgroundColor(ContextCompat.getColor(root.context, android.R.color.transparent))
                root.decor.setImageDrawable(ContextCompat.getDrawable(root.context, R.drawable.ic_ride_onboarding))
                // activity is nullable, so when the controller is not attached this sets null
                // text.
                root.content.text = activity?.getString(R.string.onboarding_ride_welcome)
                root.content2.text = activity?.getString(R.string.onboarding_ride_walk_through)
            }
            // Hides the decor image and both plain text lines, so only headers and bodies 1 and 2
            // remain.
            1 -> {
                root.decor.gone()
                root.content.gone()
                root.content2.gone()
                root.rideOnboardingContentHeader1.visible()
                root.rideOnboardingContentHeader1.text = activity?.getString(R.string.onboarding_ride_where_to)
                root.rideOnboardingContent1.visible()
                root.rideOnboardingContent1.text = activity?.getString(R.string.onboarding_ride_where_to_body)
                root.rideOnboardingContentHeader2.visible()
                root.rideOnboardingContentHeader2.text = activity?.getString(R.string.onboarding_ride_plan_it)
                root.rideOnboardingContent2.visible()
                root.rideOnboardingContent2.text = activity?.getString(R.string.onboarding_ride_plan_it_body)
            }
            // Keeps decor and content2 as inflated and only replaces content's text. decorLabel
            // stays hidden from the reset.
            2 -> {
                root.content.text = activity?.getString(R.string.onboarding_ride_message)
                root.rideOnboardingContentHeader1.visible()
                root.rideOnboardingContentHeader1.text = activity?.getString(R.string.onboarding_ride_choices)
                root.rideOnboardingContent1.visible()
                root.rideOnboardingContent1.text = activity?.getString(R.string.onboarding_ride_choices_body)
                root.rideOnboardingContentHeader2.visible()
                root.rideOnboardingContentHeader2.text = activity?.getString(R.string.onboarding_ride_pricing)
                root.rideOnboardingContent2.visible()
                root.rideOnboardingContent2.text = activity?.getString(R.string.onboarding_ride_pricing_body)
                root.rideOnboardingContentHeader3.visible()
                root.rideOnboardingContentHeader3.text = activity?.getString(R.string.onboarding_ride_consistent_cars)
                root.rideOnboardingContent3.visible()
                root.rideOnboardingContent3.text = activity?.getString(R.string.onboarding_ride_consistent_cars_body)
            }
        }
    }
}

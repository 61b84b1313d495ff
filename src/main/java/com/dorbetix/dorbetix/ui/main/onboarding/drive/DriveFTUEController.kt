/*
 * Renders one onboarding page from the PageContent in its constructor bundle. onCreateView
 * inflates the layout, then setUpController hides a fixed set of views and fills the decor image
 * and the header and content text views from matching PageContent fields through setDrawableOrHide
 * and setTextOrHide.
 */
package com.dorbetix.dorbetix.ui.main.onboarding.drive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.bluelinelabs.conductor.RestoreViewOnCreateController
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.workflows.onboarding.drive.PageContent

class DriveFTUEController(args: Bundle) : RestoreViewOnCreateController(args) {

    /**
     * Assigned in onCreateView, so setUpController and hideAllViews must not run before a view is
     * created.
     */
    private lateinit var root: View

    /**
     * The platform-typed getParcelable result is assigned to a non-null type, so a bundle without
     * "data" fails when the controller is constructed.
     */
    private val data: PageContent = args.getParcelable("data")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // attachToRoot is false because the returned view is attached to the container by
        // Conductor.
        root = inflater.inflate(R.layout.view_ride_onboarding_child, container,false)

        setUpController()

        return root
    }

    fun setUpController() {
        // Hiding first means contentHeader, decorLabel, content and content2 stay gone on every
        // page, since nothing below sets them.
        hideAllViews()

        root.findViewById<ImageView>(R.id.decor).setDrawableOrHide(data.decor)
        // data.content goes into the content3 view, not the content view.
        setTextOrHide(root.findViewById(R.id.content3), data.content)
        setTextOrHide(root.findViewById(R.id.contentBig), data.contentBig)
        setTextOrHide(root.findViewById(R.id.rideOnboardingContentHeader1), data.contentHeader1)
        setTextOrHide(root.findViewById(R.id.rideOnboardingContent1), data.content1)
        setTextOrHide(root.findViewById(R.id.rideOnboardingContentHeader2), data.contentHeader2)
        setTextOrHide(root.findViewById(R.id.rideOnboardingContent2), data.content2)
        setTextOrHide(root.findViewById(R.id.rideOnboardingContentHeader3), data.contentHeader3)
        setTextOrHide(root.findViewById(R.id.rideOnboardingContent3), data.content3)
    }

    /**
     * contentBig and content3 are not hidden here, so their visibility depends only on
     * setTextOrHide.
     */
    private fun hideAllViews() {
        root.findViewById<TextView>(R.id.contentHeader).gone()
        root.findViewById<TextView>(R.id.rideOnboardingContentHeader1).gone()
        root.findViewById<TextView>(R.id.rideOnboardingContent1).gone()
        root.findViewById<TextView>(R.id.rideOnboardingContentHeader2).gone()
        root.findViewById<TextView>(R.id.rideOnboardingContent2).gone()
        root.findViewById<TextView>(R.id.rideOnboardingContentHeader3).gone()
        root.findViewById<TextView>(R.id.rideOnboardingContent3).gone()
        root.findViewById<ImageView>(R.id.decor).gone()
        root.findViewById<AppCompatTextView>(R.id.decorLabel).gone()
        root.findViewById<TextView>(R.id.content).gone()
        root.findViewById<TextView>(R.id.content2).gone()
    }
}

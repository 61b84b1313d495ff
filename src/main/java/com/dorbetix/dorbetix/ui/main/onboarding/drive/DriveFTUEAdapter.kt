/*
 * Supplies a Conductor pager with one DriveFTUEController per PageContent, each page hosted in its
 * own router, and reports every newly created page to onConfig.
 */
package com.dorbetix.dorbetix.ui.main.onboarding.drive

import android.os.Bundle
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.dorbetix.dorbetix.workflows.onboarding.drive.PageContent

class DriveFTUEAdapter(host: Controller,
                       private val pages: List<PageContent>,
                       private val onConfig: (position: Int, child: Controller) -> Unit) : RouterPagerAdapter(host) {

    override fun configureRouter(router: Router, position: Int) {
        // A router that already has a root keeps its controller, so onConfig fires only when a new
        // page controller is created.
        if (!router.hasRootController()) {
            val bundle = Bundle()
            // The "data" key must match the one DriveFTUEController reads its PageContent from.
            bundle.putParcelable("data", pages[position])
            val page = DriveFTUEController(bundle)
            router.setRoot(RouterTransaction.with(page))

            onConfig.invoke(position, page)
        }
    }

    override fun getCount(): Int = pages.size
}

/*
 * Forwards ViewPager scroll and selection events to two lambdas, tagging each scroll callback with
 * whether a page was selected since the last scroll state change.
 */
package com.dorbetix.dorbetix.ui.main.onboarding

import androidx.viewpager.widget.ViewPager

class SimplePageChangeListener(val onScrolled: (position: Int, positionOffset: Float, isNewPageSelected: Boolean) -> Unit,
                               val onSelected: (position: Int) -> Unit) : ViewPager.OnPageChangeListener {

    // Set when a page gets selected, cleared on the next scroll state change
    private var isNewPageSelected: Boolean = false

    override fun onPageScrollStateChanged(state: Int) {
        isNewPageSelected = false
    }

    /**
     * positionOffsetPixels is dropped, so scroll callbacks between onPageSelected and the next
     * state change all report true.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        onScrolled.invoke(position, positionOffset, isNewPageSelected)
    }

    override fun onPageSelected(position: Int) {
        isNewPageSelected = true
        onSelected.invoke(position)
    }
}

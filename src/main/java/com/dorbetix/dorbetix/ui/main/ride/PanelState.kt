/*
 * Pairs a requested sliding-panel state with the reason RideScheduleView reads when expanding.
 */
package com.dorbetix.dorbetix.ui.main.ride

import com.sothree.slidinguppanel.SlidingUpPanelLayout

class PanelState(
        val state: SlidingUpPanelLayout.PanelState,
        val reason: NotAvailableReason
) {
}

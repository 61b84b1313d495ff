package com.dorbetix.dorbetix.ui.ondemand

import com.dorbetix.dorbetix.R

/**
 * The in-progress screen, labelled as ending and shown without its timer.
 */
class EndDriveView : InProgressView(
        inProgressLabelResId = R.string.reservation_ending,
        showTimer = false
)

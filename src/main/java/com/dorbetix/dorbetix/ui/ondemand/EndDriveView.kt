package com.dorbetix.dorbetix.ui.ondemand

import com.dorbetix.dorbetix.R

/**
 * The in-progress screen, labelled as ending and shown without the car's address.
 */
class EndDriveView : InProgressView(
        inProgress = R.string.reservation_ending,
        showAddress = false
)

package com.dorbetix.dorbetix.workflows.registration

/**
 * Memberless event of the workflow; one shared instance.
 */
internal object DriveAndRide

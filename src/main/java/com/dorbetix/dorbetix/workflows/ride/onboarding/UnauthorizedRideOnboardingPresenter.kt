/*
 * Passes a RideOnboardingEvents handler to BasePresenter, adding no members of its own.
 */
package com.dorbetix.dorbetix.workflows.ride.onboarding

import com.dorbetix.dorbetix.base.BasePresenter

class UnauthorizedRideOnboardingPresenter(handler: RideOnboardingEvents) : BasePresenter<RideOnboardingEvents>(handler)

/*
 * Passes its RideOnboardingEvents handler to BasePresenter and adds no members.
 */
package com.dorbetix.dorbetix.workflows.ride.onboarding

import com.dorbetix.dorbetix.base.BasePresenter

class RideOnboardingPresenter(handler: RideOnboardingEvents) : BasePresenter<RideOnboardingEvents>(handler)

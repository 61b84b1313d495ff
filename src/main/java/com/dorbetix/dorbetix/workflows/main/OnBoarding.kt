/*
 * Event from SHOW_INTRO to SHOW_ONBOARDING, sent on a first run.
 */
package com.dorbetix.dorbetix.workflows.main

internal object OnBoarding

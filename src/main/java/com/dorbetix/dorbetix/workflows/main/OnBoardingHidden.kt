/*
 * Event that pops onboarding and returns SHOW_ONBOARDING to MAP.
 */
package com.dorbetix.dorbetix.workflows.main

internal object OnBoardingHidden

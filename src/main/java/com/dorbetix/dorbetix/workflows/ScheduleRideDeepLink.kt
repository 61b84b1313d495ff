/*
 * Data-free singleton DeepLink, hence deliverable as any GlobalEvent.
 */
package com.dorbetix.dorbetix.workflows

object ScheduleRideDeepLink: DeepLink()

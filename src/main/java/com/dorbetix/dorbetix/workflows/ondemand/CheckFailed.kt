/*
 * Failed check results together with end-trip and parked flags.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.services.dorbetix.channels.CheckResult

internal data class CheckFailed (val checkResults: List<CheckResult>, val endTrip: Boolean, val isParked: Boolean)

/*
 * Holds a car command and a parked flag, which defaults to false.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.business.CarCommand

internal class Locked(val command: CarCommand, val isParked: Boolean = false)

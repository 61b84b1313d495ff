/*
 * Payload-free singleton GlobalEvent; one instance, matched by identity or type.
 */
package com.dorbetix.dorbetix.workflows

object ScheduleRide: GlobalEvent()

/*
 * GlobalEvent carrying a non-null id string; it is a plain class, so equality is by identity.
 */
package com.dorbetix.dorbetix.workflows

class ScheduleMyTrips(val id: String): GlobalEvent()

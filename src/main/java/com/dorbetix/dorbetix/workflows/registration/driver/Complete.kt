/*
 * Marker event that moves driver registration to the completion step.
 */
package com.dorbetix.dorbetix.workflows.registration.driver

internal object Complete

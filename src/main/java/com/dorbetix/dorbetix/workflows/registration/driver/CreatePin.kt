/*
 * Marker event that moves driver registration from the license step to PIN creation.
 */
package com.dorbetix.dorbetix.workflows.registration.driver

internal object CreatePin

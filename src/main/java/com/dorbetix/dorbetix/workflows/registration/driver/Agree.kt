/*
 * Marker event that moves driver registration from the license or PIN step to the agreement step.
 */
package com.dorbetix.dorbetix.workflows.registration.driver

internal object Agree

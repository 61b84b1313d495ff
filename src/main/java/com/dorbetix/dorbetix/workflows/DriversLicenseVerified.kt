/*
 * Data-free singleton GlobalEvent; match it with is or == alike.
 */
package com.dorbetix.dorbetix.workflows

object DriversLicenseVerified: GlobalEvent()

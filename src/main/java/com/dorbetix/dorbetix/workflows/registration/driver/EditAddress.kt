package com.dorbetix.dorbetix.workflows.registration.driver

/**
 * Memberless singleton; all references point at one shared instance.
 */
internal object EditAddress

package com.dorbetix.dorbetix.workflows.registration.driver

/**
 * Memberless event of the workflow; one shared instance.
 */
internal object Summary

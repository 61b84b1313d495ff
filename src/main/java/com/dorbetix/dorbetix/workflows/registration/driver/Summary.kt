package com.dorbetix.dorbetix.workflows.registration.driver

/**
 * Private to this file and has no members, so nothing references it.
 */
private object Summary

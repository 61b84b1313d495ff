package com.dorbetix.dorbetix.workflows.registration.driver

/**
 * File-private key, so no code outside this file can reference it.
 */
private const val STATE_STATUS = "STATUS"

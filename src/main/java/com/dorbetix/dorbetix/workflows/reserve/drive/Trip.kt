package com.dorbetix.dorbetix.workflows.reserve.drive

/**
 * Private to this file and has no members, so nothing references it.
 */
private object Trip

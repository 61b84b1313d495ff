package com.dorbetix.dorbetix.workflows.registration

/**
 * Private and empty, so nothing outside this file can reference it.
 */
private object Account

package com.dorbetix.dorbetix.workflows.login

/**
 * Empty object, visible only in this file.
 */
private object Login

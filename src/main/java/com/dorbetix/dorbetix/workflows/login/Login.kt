package com.dorbetix.dorbetix.workflows.login

/**
 * Empty marker event of the login workflow.
 */
internal object Login

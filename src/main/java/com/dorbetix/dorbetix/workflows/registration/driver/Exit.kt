package com.dorbetix.dorbetix.workflows.registration.driver

/**
 * Singleton without members, so comparing references is enough to match it.
 */
internal object Exit

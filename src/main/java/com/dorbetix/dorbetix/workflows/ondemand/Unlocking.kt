package com.dorbetix.dorbetix.workflows.ondemand

/**
 * Private marker object with no members, usable only within this file.
 */
private object Unlocking

package com.dorbetix.dorbetix.workflows.main

/**
 * Pairs two flags, visible and expand, with value-based equality.
 */
data class ShowView(val visible: Boolean, val expand: Boolean)

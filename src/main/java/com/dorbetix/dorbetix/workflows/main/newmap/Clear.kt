package com.dorbetix.dorbetix.workflows.main.newmap

/**
 * A data-free MarkerAction singleton that is matched by identity.
 */
object Clear: MarkerAction()

package com.dorbetix.dorbetix.workflows.main.newmap

/**
 * A data-free BoundaryAction singleton that is matched by identity.
 */
object ClearBoundary: BoundaryAction()

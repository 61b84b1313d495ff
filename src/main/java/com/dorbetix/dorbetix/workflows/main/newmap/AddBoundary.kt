package com.dorbetix.dorbetix.workflows.main.newmap

/**
 * A BoundaryAction subclass that carries one Boundaries value.
 */
class AddBoundary(val boundaries: Boundaries): BoundaryAction()

package com.dorbetix.dorbetix.workflows.main.newmap

/**
 * A data-free LineAction singleton that is matched by identity.
 */
object ClearLines: LineAction()

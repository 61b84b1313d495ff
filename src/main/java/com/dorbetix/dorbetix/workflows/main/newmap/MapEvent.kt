package com.dorbetix.dorbetix.workflows.main.newmap

/**
 * Sealed root, so a when over its subclasses can be exhaustive.
 */
sealed class MapEvent

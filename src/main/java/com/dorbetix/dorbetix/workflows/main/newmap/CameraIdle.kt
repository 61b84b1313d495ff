package com.dorbetix.dorbetix.workflows.main.newmap

/**
 * A data-free MapEvent singleton that is matched by identity.
 */
object CameraIdle: MapEvent()

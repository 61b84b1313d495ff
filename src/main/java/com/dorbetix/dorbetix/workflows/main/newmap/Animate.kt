package com.dorbetix.dorbetix.workflows.main.newmap

import com.google.android.gms.maps.CameraUpdate

/**
 * A CameraAction subclass that wraps a Maps SDK CameraUpdate.
 */
class Animate(val camera: CameraUpdate): CameraAction()

/*
 * Camera command carrying a CameraUpdate; centerOnLocation sends one.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import com.google.android.gms.maps.CameraUpdate

class Move(val camera: CameraUpdate): CameraAction()

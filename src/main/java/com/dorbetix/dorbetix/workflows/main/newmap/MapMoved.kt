/*
 * Singleton event that onMapMoved sends to the current stage after user gestures.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

object MapMoved: MapEvent()

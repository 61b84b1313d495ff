/*
 * Marker command naming the key of one marker.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

class Remove(val key: String): MarkerAction()

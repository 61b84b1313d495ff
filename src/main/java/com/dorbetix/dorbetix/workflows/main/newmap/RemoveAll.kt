/*
 * Marker command naming a set of marker keys.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

class RemoveAll(val keys: Set<String>): MarkerAction()

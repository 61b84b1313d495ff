/*
 * Base for marker commands a stage emits to the map view.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

sealed class MarkerAction


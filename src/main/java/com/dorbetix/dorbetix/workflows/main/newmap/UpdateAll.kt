/*
 * Carries a list of MarkerData as one MarkerAction.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

class UpdateAll(val markers: List<MarkerData>): MarkerAction()

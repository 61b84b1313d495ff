package com.dorbetix.dorbetix.workflows.main.newmap

/**
 * A MarkerAction subclass that carries a list of MarkerData.
 */
class AddAll(val markers: List<MarkerData>): MarkerAction()

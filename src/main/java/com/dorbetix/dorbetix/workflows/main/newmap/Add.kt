package com.dorbetix.dorbetix.workflows.main.newmap

/**
 * A MarkerAction subclass that carries a single MarkerData.
 */
class Add(val marker: MarkerData): MarkerAction()

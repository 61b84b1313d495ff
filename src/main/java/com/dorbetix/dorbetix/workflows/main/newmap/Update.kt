/*
 * Wraps one MarkerData as a single MarkerAction.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

class Update(val marker: MarkerData): MarkerAction()

/*
 * Carries a single PolylineData as a LineAction.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

class UpdateLine(val line: PolylineData): LineAction()

/*
 * Three route-button callbacks; RoutePresenter logs each as an analytics click.
 */
package com.dorbetix.dorbetix.workflows.shared

interface RouteViewEventLogger {
    fun pickUpPressed()
    fun destinationPressed()
    fun closePressed()
}

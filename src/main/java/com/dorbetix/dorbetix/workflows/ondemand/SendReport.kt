/*
 * Immutable damage report built by ReportDamagePresenter; endTrip is true from cancelReservation
 * and false from keepCar.
 */
package com.dorbetix.dorbetix.workflows.ondemand

data class SendReport(val damageLocations: List<String>,
                      val damageTypes: List<String>,
                      val imagePaths: List<String>,
                      val moreDetails: String,
                      val endTrip: Boolean)

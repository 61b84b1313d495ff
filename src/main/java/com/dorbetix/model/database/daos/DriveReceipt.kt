/*
 * Room entity for one trip receipt, keyed by the trip's own string id rather than a generated one.
 * It holds route endpoints, car details, payment lines and the charged total.
 */
package com.dorbetix.model.database.daos

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorbetix.model.services.dorbetix.endpoints.Location
import com.dorbetix.model.services.dorbetix.endpoints.PaymentDisplay

/**
 * Room can store startLocation, endLocation and paymentDetails only through type converters
 * registered on the database, and a repeated id conflicts on insert.
 */
@Entity(tableName = "drive_receipt")
data class DriveReceipt(@PrimaryKey
                        val id: String,
                        val startTime : String,
                        val endTime: String,
                        val startLocation: Location,
                        val endLocation : Location,
                        val carImage : String = "",
                        val carModel : String,
                        val carPlate : String,
                        val paymentDetails : List<PaymentDisplay>,
                        val total : Double,
                        val cc: String)

/*
 * Supports filing a damage report: fetch the damage types, create the report, then upload image
 * file paths under a report id.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.DamageReport
import com.dorbetix.model.services.dorbetix.endpoints.DamageReportResponse

import io.reactivex.Completable
import io.reactivex.Single

interface DamageReportModel {
    fun getDamageTypes(): Single<List<String>>
    fun createDamageReport(damageReport: DamageReport): Single<DamageReportResponse>
    fun uploadImages(reportId: String, filePaths: List<String>): Completable
}

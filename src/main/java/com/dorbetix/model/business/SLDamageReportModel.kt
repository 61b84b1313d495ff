/*
 * Exposes damage-report operations by delegating to a damage report service and an image service,
 * with no local caching. Image upload runs on the io scheduler: each file path becomes one URL
 * request, whose pre-signed URL is zipped with that path into ImageData and then handed to the
 * image service. Because flatMap merges the uploads, they may overlap and finish in any order; the
 * Completable completes after every upload and fails on the first error.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.aws.ImageService
import com.dorbetix.model.services.dorbetix.endpoints.DamageReport
import com.dorbetix.model.services.dorbetix.endpoints.DamageReportResponse
import com.dorbetix.model.services.dorbetix.endpoints.DamageReportService
import com.dorbetix.model.services.dorbetix.endpoints.ImageURLResponse

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

/**
 * Both services are supplied by the caller, so tests can pass stubs.
 */
class SLDamageReportModel(private val damageService: DamageReportService, private val imageService: ImageService) :
        DamageReportModel {

    val disposables = CompositeDisposable()

    /**
     * Unwraps the response so callers receive only its types list.
     */
    override fun getDamageTypes(): Single<List<String>> = damageService.getDamageTypes().map { response -> response.types }

    /**
     * Passes the report straight through; the response is returned unchanged.
     */
    override fun createDamageReport(damageReport: DamageReport): Single<DamageReportResponse> =
            damageService.createDamageReport(damageReport)

    // Fetches a pre-signed upload URL for each file, then uploads the file to it.
    override fun uploadImages(reportId: String, filePaths: List<String>): Completable =
            Observable.fromIterable(filePaths).subscribeOn(Schedulers.io()).flatMapSingle { file ->
                damageService.getImageURL(reportId).zipWith(Single.just(file),
                        BiFunction<ImageURLResponse, String, ImageData> { url, path -> ImageData(path, url.s3PreSignedUrl) })
            }.flatMapCompletable { data -> imageService.loadImage(data.path, data.url) }
}

/*
 * Retrofit calls that post analytics events, one at a time or batched, and complete without a
 * response value.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

interface AnalyticsService {

    /**
     * Both paths carry the same fixed topic query parameter.
     */
    @POST("v1/analytics/interana/track?topic=rn-interana-pipeline-prod")
    fun postEvent(@Body data: InputData): Completable

    @POST("v1/analytics/interana/batch-track?topic=rn-interana-pipeline-prod")
    fun postEvents(@Body data: InputBatchData): Completable

}

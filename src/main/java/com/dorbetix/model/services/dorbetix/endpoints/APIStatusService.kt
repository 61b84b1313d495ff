/*
 * Declares a Retrofit call that emits the unresolved incidents as a list of OutageIncidentModel.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.dorbetix.model.business.OutageIncidentModel
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Headers

interface APIStatusService {
    /**
     * The path and header are fixed in annotations, so callers pass nothing.
     */
    @GET("v1/pages/YOUR_STATUS_PAGE_ID/incidents/unresolved.json")
    @Headers("Authorization: OAuth YOUR_STATUS_PAGE_API_KEY")
    fun getOutageNetwork(): Observable<List<OutageIncidentModel>>
}

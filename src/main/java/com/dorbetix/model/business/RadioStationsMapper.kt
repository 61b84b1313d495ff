/*
 * Unwraps a radio station response into its results list, so streams emit the stations directly.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.RadioStation
import com.dorbetix.model.services.dorbetix.endpoints.RadioStationResponse

import io.reactivex.functions.Function

internal object RadioStationsMapper : Function<RadioStationResponse, List<RadioStation>> {
    override fun apply(response: RadioStationResponse): List<RadioStation> = response.results
}

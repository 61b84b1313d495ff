/*
 * Declares one asynchronous lookup that emits the ride service's weekly schedule once.
 */
package com.dorbetix.model.business

import io.reactivex.Single

interface ServiceTimeModel {
    fun getRideServiceSchedule(): Single<ServiceWeeklySchedule>
}

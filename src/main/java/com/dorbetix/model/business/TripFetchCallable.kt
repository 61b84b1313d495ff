/*
 * On call, gets the car services, fetches the current trip through TripFetchForService, and
 * exposes that Single as an Observable.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.TripResponse

import io.reactivex.Observable

import java.util.concurrent.Callable

class TripFetchCallable(val model: SLRideModel) : Callable<Observable<TripResponse>> {
    override fun call() = model.getCarServices()
        .flatMap(TripFetchForService(this))
        .toObservable()
}

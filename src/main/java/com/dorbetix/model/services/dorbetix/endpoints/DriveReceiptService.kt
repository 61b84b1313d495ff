/*
 * Declares a Retrofit GET call that returns one rental receipt as an RxJava Single.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface DriveReceiptService {
    /**
     * The rentalId value fills the path, so 42 requests v0/rentals/42.
     */
    @GET("v0/rentals/{rentalId}")
    fun getReceipt(@Path("rentalId") rentalId: Int): Single<DriveReceiptSingle>
}

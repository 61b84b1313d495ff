/*
 * Keeps an in-memory list of enabled feature names, filled from the system service's feature call
 * at construction and replaced by each later response. The init block subscribes once, and
 * repeatWhen resubscribes one hour after each successful completion, so the list refreshes hourly.
 * An error goes to the logging handler and ends the chain. The subscriber's writes and the reads
 * in isEnabled both lock on the list itself.
 */
package com.dorbetix.model.business

import android.annotation.SuppressLint
import android.util.Log

import com.dorbetix.model.services.dorbetix.endpoints.SystemService
import com.dorbetix.model.util.log

import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
class SLFeatureToggleDataStore(
        private val systemService: SystemService
) : FeatureToggleDataStore {
    /**
     * list of Toggled features
     */
    private val list = mutableListOf<String>()

    init {
        /**
         * retrieve list of features
         */
        systemService.getFeatures()
                .repeatWhen {
                    /**
                     * Fetch again one hour after each completion.
                     */
                    it.delay(1, TimeUnit.HOURS)
                }.subscribe({ response ->
                    synchronized(list) {
                        // Clearing first means an empty result turns every feature off rather than
                        // keeping the previous set.
                        list.clear()
                        if (response.result.isNotEmpty()) {
                            list.addAll(response.result)
                        }
                    }
                    Log.d(this::class.simpleName ?: "Anonymous",
                            "SLFeatureToggleDataStore -> Toggled Features retrieved: ${list.size} features")
                }, {
                    it.log(this::class.simpleName ?: "Anonymous",
                            "SLFeatureToggleDataStore -> systemservice.getFeatures()")
                })
    }


    /**
     * Exact, case-sensitive match, so it returns false for every feature until the first response
     * arrives.
     */
    override fun isEnabled(feature: String): Boolean {
        return synchronized(list) { list.contains(feature) }
    }
}

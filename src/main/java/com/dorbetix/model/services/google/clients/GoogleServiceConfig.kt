/*
 * Provides the base URL that RetrofitGoogleClient builds its Retrofit instance on.
 */
package com.dorbetix.model.services.google.clients

interface GoogleServiceConfig {
    fun googleURL() : String
}

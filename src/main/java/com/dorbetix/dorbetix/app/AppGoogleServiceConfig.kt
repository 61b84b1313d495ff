/*
 * Supplies the base URL of the Google Maps web API to the Google service clients.
 */
package com.dorbetix.dorbetix.app

import com.dorbetix.model.services.google.clients.GoogleServiceConfig

class AppGoogleServiceConfig : GoogleServiceConfig {
    override fun googleURL(): String {
        return "https://maps.googleapis.com/maps/api/"
    }
}

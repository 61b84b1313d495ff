/*
 * Wraps the location object of a geocoding result, using the app's own Location type.
 */
package com.dorbetix.model.services.google.endpoints

import com.dorbetix.model.services.dorbetix.endpoints.Location

data class Geometry(val location: Location)

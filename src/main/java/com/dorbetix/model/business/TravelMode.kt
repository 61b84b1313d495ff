/*
 * Enumerates walking, driving and biking, each with its lowercase mode string.
 */
package com.dorbetix.model.business

enum class TravelMode(val mode: String) {
    WALKING("walking"),
    DRIVING("driving"),
    BIKING("biking")
}

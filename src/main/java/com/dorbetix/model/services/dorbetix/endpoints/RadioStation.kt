/*
 * Radio station record whose defaults form a placeholder with id 0.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class RadioStation(
    val frequency: Double = 0.0,
    val genre: String = "Ads",
    val id: Int = 0,
    val name: String = "No radio"
)

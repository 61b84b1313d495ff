/*
 * Names a group of vehicle types, kept as string ids, with an image URL.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class FilterGroup(
    val groupingName: String,
    val imageUrl: String,
    private val vehicleTypeIds: List<String>
){
    /**
     * toInt throws on a non-numeric entry, and the set merges duplicates, so "3" and "03" both
     * give 3.
     */
    fun ids(): Set<Int> {
        return vehicleTypeIds.asSequence().map {it.toInt()}.toSet()
    }
}

/*
 * Describes a price cap, with equality and hashing by duration only and a companion comparator
 * ordering caps by price.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class PriceCap(val id: String, val duration: Int, val price:Int) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PriceCap

        // Caps of equal duration count as equal whatever their id or price, so a set keeps one.
        if (duration != other.duration) return false

        return true
    }

    override fun hashCode(): Int {
        return duration.hashCode()
    }

    companion object: Comparator<PriceCap> {
        override fun compare(o1: PriceCap, o2: PriceCap) =
            o1.price - o2.price

    }
}

/*
 * Defines one shared Rental instance whose string form is "Unknown".
 */
package com.dorbetix.model.business

object Unknown : Rental() {
    override fun toString(): String {
        return "Unknown"
    }
}

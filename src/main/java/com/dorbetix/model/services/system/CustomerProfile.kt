/*
 * Customer record whose fields are read-only except prefName and hasPin, which can be reassigned
 * on an existing instance.
 */
package com.dorbetix.model.services.system

import com.dorbetix.model.services.dorbetix.endpoints.Personalization

data class CustomerProfile(
    val customerId: String,
    val firstName: String,
    val lastName: String,
    val phone: String,
    val email: String,
    var prefName: String = "",
    val favorites: List<Int>,
    val personalization: Personalization,
    val isBlocked : Boolean,
    var hasPin: Boolean,
    val phoneVerified : Boolean,
    val validPayment : Boolean,
    val canReserve : Boolean,
    val numberOfDrives : Int,
    val mailingAddress : String? = null
){
    /**
     * Joins the two names with one space, so an empty last name leaves a trailing space.
     */
    fun customerFullName() :String{
        return "$firstName $lastName"
    }
}

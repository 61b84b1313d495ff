/*
 * Holds an optional registration fee as a string, which may be null.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class FeeDetails(val registration_fee: String?)

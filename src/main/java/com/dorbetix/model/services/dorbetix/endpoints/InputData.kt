/*
 * Wraps one string-keyed map whose values may be of any type.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class InputData(val data: Map<String, Any>)

/*
 * Wraps a list of string-keyed maps whose values may be of any type.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class InputBatchData(val data: List<Map<String, Any>>)

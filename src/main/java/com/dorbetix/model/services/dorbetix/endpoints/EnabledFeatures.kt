/*
 * Wraps a list of strings in a single value object named result.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class EnabledFeatures(val result: List<String>)

/*
 * Holds an optional ETA as a double, which may be null.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class Eta(val eta: Double?)

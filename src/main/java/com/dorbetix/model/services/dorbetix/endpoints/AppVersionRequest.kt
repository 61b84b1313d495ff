/*
 * Version-check request whose os defaults to "android" unless the caller passes another value.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class AppVersionRequest(val version: String, val os: String = "android")

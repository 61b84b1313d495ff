/*
 * Version-check result; valid is nullable, so callers must handle null as well as true and false.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class AppVersionResponse(val valid: Boolean?)

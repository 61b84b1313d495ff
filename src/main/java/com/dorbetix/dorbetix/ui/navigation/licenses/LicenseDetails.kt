package com.dorbetix.dorbetix.ui.navigation.licenses

/**
 * Data class used to pass information to the dependency list
 */
private data class LicenseDetails(val name: String, val link: String, val license: String)

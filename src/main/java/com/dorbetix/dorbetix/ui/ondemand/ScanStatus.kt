/*
 * Models the three scan outcomes; only the fingerprint error carries a message.
 */
package com.dorbetix.dorbetix.ui.ondemand

sealed class ScanStatus {
    class Default() : ScanStatus()
    class Success() : ScanStatus()
    class FingerprintError(val message: String) : ScanStatus()
}

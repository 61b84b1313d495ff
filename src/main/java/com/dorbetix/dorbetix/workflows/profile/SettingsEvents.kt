/*
 * Actions the settings presenter's handler must provide: onboarding and fingerprint toggling.
 */
package com.dorbetix.dorbetix.workflows.profile

interface SettingsEvents {
    fun showOnboarding()
    fun toggleFingerprintAuth(enable: Boolean)
}

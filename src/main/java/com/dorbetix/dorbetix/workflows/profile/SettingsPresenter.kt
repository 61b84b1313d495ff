/*
 * Reports fingerprint availability and enablement when the settings screen attaches.
 */
package com.dorbetix.dorbetix.workflows.profile

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.subjects.PublishSubject

class SettingsPresenter(handler: SettingsEvents, val customerModel: CustomerModel,
                        val androidModel: AndroidModel): BasePresenter<SettingsEvents>(handler) {

    /**
     * Asks the customer model for permission only when check is true; otherwise false.
     */
    private fun checkFingerprintStatus(check: Boolean): Boolean {
        return when(check){
            true -> customerModel.hasFingerprintAuthPermission()
            else -> false
        }
    }

    /**
     * Pairs of (available on device, enabled for user); as a PublishSubject it only reaches
     * subscribers present when onAttach emits.
     */
    val fingerprintToggleStatus = PublishSubject.create<Pair<Boolean, Boolean>>()

    override fun onAttach() {
        super.onAttach()
        // Check if fingerprint auth is available on the device
        val fpAuthAvail = androidModel.isFingerprintAuthAvailable()
        // Show the user and if it's enabled
        fingerprintToggleStatus.onNext(Pair(fpAuthAvail, if(fpAuthAvail) checkFingerprintStatus(fpAuthAvail) else false))
    }
}

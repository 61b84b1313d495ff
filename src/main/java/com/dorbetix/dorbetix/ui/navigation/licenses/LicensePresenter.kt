/*
 * Presenter for the licences screen; its Events interface declares nothing.
 */
package com.dorbetix.dorbetix.ui.navigation.licenses

import com.dorbetix.dorbetix.base.BasePresenter

class LicensePresenter(events: Events) : BasePresenter<LicensePresenter.Events>(events) {
    interface Events
}

/*
 * Base onboarding presenter that forwards its FTUEEvents handler to BasePresenter and makes
 * subclasses supply page styles and contents.
 */
package com.dorbetix.dorbetix.workflows.onboarding.drive

import com.dorbetix.dorbetix.base.BasePresenter

abstract class FTUEPresenter(handler: FTUEEvents): BasePresenter<FTUEEvents>(handler) {
    abstract val styles: List<PageStyle>
    abstract val contents: List<PageContent>
}

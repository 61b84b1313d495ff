/*
 * Binds a TermsEvents handler to BasePresenter and adds no members.
 */
package com.dorbetix.dorbetix.workflows.profile

import com.dorbetix.dorbetix.base.BasePresenter

class FreeTripTermsPresenter(handler: TermsEvents) : BasePresenter<TermsEvents>(handler)

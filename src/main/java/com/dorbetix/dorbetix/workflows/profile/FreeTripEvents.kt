/*
 * Handler callbacks for the invite action and a click on the terms.
 */
package com.dorbetix.dorbetix.workflows.profile

interface FreeTripEvents {
    fun onInvite()
    fun onTermsClick()
}

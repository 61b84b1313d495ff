/*
 * Callback the handler implements to hear that a web view finished.
 */
package com.dorbetix.dorbetix.workflows.profile

interface WebEvents {
    fun webviewComplete()
}

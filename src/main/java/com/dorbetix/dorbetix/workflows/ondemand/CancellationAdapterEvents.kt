/*
 * Callbacks through which a reason list reports its selection and asks for comment-field focus.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.services.dorbetix.endpoints.CancellationReason

interface CancellationAdapterEvents {
    fun updateSelectedList(reasonSelected: List<CancellationReason>)

    fun focusOtherComments()
}

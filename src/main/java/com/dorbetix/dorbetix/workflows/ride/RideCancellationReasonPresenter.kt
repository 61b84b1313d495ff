/*
 * Loads the list of cancellation reasons, tracks which ones the user ticks, and on submit posts
 * their names with the comments before telling the handler to move on. The adapter reports
 * selection changes through CancellationAdapterEvents, and each change drives enableSubmit.
 */
package com.dorbetix.dorbetix.workflows.ride

import com.dorbetix.model.business.RideModel
import com.dorbetix.model.services.dorbetix.endpoints.CancellationReason
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.ondemand.CancellationAdapterEvents
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class RideCancellationReasonPresenter(
    handler: RideCancelReasonEvents,
    private val rideModel: RideModel
) : BasePresenter<RideCancelReasonEvents>(handler), CancellationAdapterEvents {
    public val fillCancellationList = BehaviorSubject.create<List<CancellationReason>>()

    public val focusCommentsInput = PublishSubject.create<Unit>()
    public val enableSubmit = BehaviorSubject.create<Boolean>()
    /**
     * Only reassignment fires the setter and publishes enableSubmit; the initial empty list
     * publishes nothing, and changing the list in place would not update it.
     */
    public var reasonSelected = mutableListOf<CancellationReason>()
        set(value) {
            field = value
            enableSubmit.onNext(reasonSelected.isNotEmpty())
        }

    init {
        rideModel.getCancellationReasonList().subscribe(
            { fillCancellationList.onNext(it) },
            { it.log(this::class.simpleName ?: "Anonymous") }
        )
    }

    public fun submitCancellationReason(comments: String) {
        if (reasonSelected.isNotEmpty()) {
            rideModel.postCancellationReason(reasonSelected.map { it.name }, comments)
        }
        // Called even with no reasons selected, so the flow continues without posting.
        handler.onCancellationReason()
    }

    // CancellationAdapterEvents
    override fun updateSelectedList(reasonSelected: List<CancellationReason>) {
        this.reasonSelected = reasonSelected.toMutableList()
    }

    override fun focusOtherComments() {
        focusCommentsInput.onNext(Unit)
    }
}

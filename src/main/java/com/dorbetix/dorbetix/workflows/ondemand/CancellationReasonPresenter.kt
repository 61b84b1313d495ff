/*
 * Loads the cancellation reasons once, at construction, and publishes them through
 * fillCancellationList. It then tracks which reasons the adapter reports as selected. Each new
 * selection replaces reasonSelected wholesale, and its setter pushes whether submit may be
 * enabled. Submitting posts the selected names with the comments only when something is chosen,
 * and always navigates back afterwards.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.services.dorbetix.endpoints.CancellationReason
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class CancellationReasonPresenter(handler: DriveCancellationEvents,
    val rentalService: RentalModel): BasePresenter<DriveCancellationEvents>(handler),
    CancellationAdapterEvents {

    val fillCancellationList = BehaviorSubject.create<List<CancellationReason>>()

    val enableSubmit: BehaviorSubject<Boolean> = BehaviorSubject.create()

    val focusCommentsInput: PublishSubject<Unit> = PublishSubject.create()

    var reasonSelected = mutableListOf<CancellationReason>()
        set(value) {
            field = value
            // Only assigning a new list fires this; adding to the current mutable list in place
            // would leave enableSubmit stale.
            enableSubmit.onNext(reasonSelected.isNotEmpty())
        }

    init {
        rentalService.getCancellationReasonList()
            .subscribe({ list -> fillCancellationList.onNext(list) }, { e -> e.log(this::class.simpleName ?: "Anonymous") })
    }

    fun submitCancellationReason(comments: String){
        if (reasonSelected.isNotEmpty()) {
            // Only the reason names are sent, so two chosen reasons become a two-element list of
            // their name strings.
            val reasons: List<String> = reasonSelected.map { it.name }
            rentalService.postCancellationReason(reasons, comments)
        }
        // Back navigation runs even with nothing selected, so submitting an empty selection just
        // closes the screen.
        handleBack()
    }

    //CancellationAdapterEvents
    override fun updateSelectedList(reasonSelected: List<CancellationReason>){
        // Copying into a new list goes through the setter, so enableSubmit updates, and later
        // changes to the caller's list don't leak in.
        this.reasonSelected = reasonSelected.toMutableList()
    }

    override fun focusOtherComments() {
        focusCommentsInput.onNext(Unit)
    }
}

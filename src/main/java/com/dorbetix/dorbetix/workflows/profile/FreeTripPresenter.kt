/*
 * Emits one Unit on toggleAction at construction when the customer is on their first paid drive;
 * being a BehaviorSubject, later subscribers still receive it.
 */
package com.dorbetix.dorbetix.workflows.profile

import com.dorbetix.model.business.CustomerModel
import com.dorbetix.dorbetix.base.BasePresenter

import io.reactivex.subjects.BehaviorSubject

import kotlin.Unit

class FreeTripPresenter(handler: FreeTripEvents,
                        customerModel:CustomerModel) : BasePresenter<FreeTripEvents>(handler) {
    val toggleAction: BehaviorSubject<Unit> = BehaviorSubject.create()

    init {
        when {
            customerModel.isFirstPaidDrive() -> toggleAction.onNext(Unit)
        }
    }
}

/*
 * Base for presenters that run one task on attach: onAttach calls the subclass's doTask, and the
 * subclass reports progress by pushing ProgressMessage values on state. The car subject,
 * rentalModel, androidModel and requestTimeoutDisposable are shared with subclasses.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject

abstract class InProgressPresenter<T>(val car: SingleSubject<DriveCar>,
                                      val rentalModel: RentalModel,
                                      val androidModel: AndroidModel,
                                      handler: T) : BasePresenter<T>(handler) {

    var requestTimeoutDisposable: Disposable? = null
    val state: PublishSubject<ProgressMessage> = PublishSubject.create()

    override fun onAttach() {
        doTask()
    }

    abstract fun doTask()
}

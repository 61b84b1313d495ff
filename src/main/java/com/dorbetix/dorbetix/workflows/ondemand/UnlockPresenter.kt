/*
 * Configures LockUnlockPresenter with the UNLOCK command and maps its success and failure
 * callbacks to SUCCESS or FAILED progress messages sent to the handler.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.CarCommand
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.database.daos.DriveCar

import io.reactivex.subjects.SingleSubject

class UnlockPresenter(car: SingleSubject<DriveCar>,
                      unlockModel: RentalModel,
                      android: AndroidModel,
                      handler: UnlockEvents)
    : LockUnlockPresenter<UnlockEvents>(car, unlockModel, android, handler) {
    /**
     * Starts as UNLOCK; being a var, it can be reassigned later.
     */
    override var command: CarCommand? = CarCommand.UNLOCK

    override fun success() {
        handler?.onUnlockResult(ProgressMessage(ProgressResult.SUCCESS))
    }

    override fun failure() {
        handler?.onUnlockResult(ProgressMessage(ProgressResult.FAILED))
    }
}

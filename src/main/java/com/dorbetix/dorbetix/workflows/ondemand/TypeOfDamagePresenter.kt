/*
 * Tracks which damage types the user has picked and republishes the whole type list through types,
 * each item flagged selected or not. The list is loaded once at construction and delivered on the
 * main thread. Clicks toggle names in a set, and storeDamageTypeDetails passes the picks and free
 * text to the handler.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.business.DamageReportModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.dorbetix.base.BasePresenter

import android.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.SingleSubject

class TypeOfDamagePresenter(val car: SingleSubject<DriveCar>,
                            damageReportModel: DamageReportModel,
                            handler: TypeOfDamageEvents) : BasePresenter<TypeOfDamageEvents>(handler) {
    val types: BehaviorSubject<List<DamageTypeItem>> = BehaviorSubject.create()

    init {
        damageReportModel.getDamageTypes()
                .map { types ->
                    types.map { DamageTypeItem(it, damageTypes.contains(it)) }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ this.types.onNext(it) }, { Log.e("TypeOfDamagePresenter", "Failed to load damage types", it) })
    }

    private val damageTypes = mutableSetOf<String>()
    var moreDetails = ""

    fun storeDamageTypeDetails(moreDetails: String) {
        this.moreDetails = moreDetails
        handler?.onDamageTypeEntered(damageTypes.toList(), moreDetails)
    }

    fun onTypeClicked(typeName: String) {
        val types = types.value

        when {
            // A second click on the same name removes it, so each click flips that name's state.
            damageTypes.contains(typeName) -> damageTypes.remove(typeName)

            else -> damageTypes.add(typeName)
        }

        // Before the load has emitted, the set still changes but nothing is republished.
        if (types != null) {
            this.types.onNext(types.map { DamageTypeItem(it.name, damageTypes.contains(it.name)) })
        }
    }
}

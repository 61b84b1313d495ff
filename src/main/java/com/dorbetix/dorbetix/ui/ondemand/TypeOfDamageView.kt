/*
 * Shows a list of damage types with a free-text details field, and gives the typed text to the
 * presenter when the user leaves. The adapter gets the presenter when it is built, and its list is
 * replaced each time presenter.types emits. The back button, the done button and system back all
 * end in storeDamageTypeDetails.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.openLink
import com.dorbetix.dorbetix.workflows.ondemand.TypeOfDamagePresenter
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.view_type_of_damage.view.*

class TypeOfDamageView : BaseView<TypeOfDamagePresenter>() {

    private lateinit var moreDetails: EditText
    private lateinit var typeList: RecyclerView
    private lateinit var typeAdapter: DamageTypeAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.view_type_of_damage, container, false)

        root.btnBack.setOnClickListener { handleBack() }

        root.btnHelp.setOnClickListener { activity?.openLink(R.string.damage_link_accident) }

        moreDetails = root.moreDetails

        root.doneBtn.setOnClickListener { done() }

        typeList = root.findViewById(R.id.damageTypeList)
        typeList.layoutManager = LinearLayoutManager(root.context)
        typeAdapter = DamageTypeAdapter(presenter)
        typeList.adapter = typeAdapter
        // Turning off nested scrolling stops the list from handing its scroll gestures to a parent
        // as nested scrolls.
        typeList.isNestedScrollingEnabled = false
        return root
    }

    // Always returns true after storing the text, so back is consumed here and never passed on.
    override fun handleBack(): Boolean {
        done()
        return true
    }

    private fun done() {
        presenter.storeDamageTypeDetails(moreDetails.text.toString())
    }

    override fun onAttach(view: View) {
        // Puts back text the presenter kept before the view is attached; an empty value leaves the
        // field as it was inflated.
        if (presenter.moreDetails.isNotEmpty()) {
            moreDetails.setText(presenter.moreDetails)
        }
        super.onAttach(view)
        // Each emission replaces the whole list and redraws every row. The subscription is handed
        // to addDisposable.
        addDisposable(presenter.types.subscribe(Consumer {
            typeAdapter.types = it
            typeAdapter.notifyDataSetChanged()
        }))
    }
}

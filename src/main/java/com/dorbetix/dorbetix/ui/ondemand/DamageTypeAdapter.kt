/*
 * Shows damage types as a list of radio buttons whose checked state comes only from each item's
 * isSelected. A click passes the type's name to the presenter; the row is redrawn only after the
 * caller replaces types and notifies the adapter.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.workflows.ondemand.DamageTypeItem
import com.dorbetix.dorbetix.workflows.ondemand.TypeOfDamagePresenter

class DamageTypeAdapter(private val listener: TypeOfDamagePresenter) : RecyclerView.Adapter<DamageTypeAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Assigning a new list does not notify the adapter by itself.
     */
    var types = listOf<DamageTypeItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_damage_type, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = types.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = types[position]
        with (holder.itemView.findViewById<RadioButton>(R.id.damageType)) {
            isChecked = type.isSelected
            text = type.name
            // Set again on each bind so a recycled row reports the name of its current item.
            setOnClickListener {
                listener.onTypeClicked(type.name)
            }
        }
    }
}

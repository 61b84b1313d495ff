/*
 * Binds a list of PromoData to RecyclerView rows from include_promo_item. Each row shows the promo
 * id, expiry label and value in three text views. The row count is the size of dataSet.
 */
package com.dorbetix.dorbetix.ui.registration

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.workflows.registration.PromoData

class PromoAdapter(val context: Context) : RecyclerView.Adapter<PromoAdapter.PromoViewHolder>() {

    /**
     * Assigning a new list redraws every row. Changing the current list in place does not notify
     * the adapter.
     */
    var dataSet: MutableList<PromoData> = mutableListOf()
        set(newValue) {
            field = newValue
            notifyDataSetChanged()
        }

    /**
     * Rows are looked up by position in the current dataSet, so it must not shrink without a
     * reassignment.
     */
    override fun onBindViewHolder(holder: PromoViewHolder, position: Int) {
        with(dataSet[position]) {

            holder.root.findViewById<TextView>(R.id.code).text = promoId
            holder.root.findViewById<TextView>(R.id.date).text = expiryLabel
            holder.root.findViewById<TextView>(R.id.value).text = value
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromoViewHolder {
        return PromoViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.include_promo_item, parent, false)
        )
    }

    inner class PromoViewHolder(val root: View) : RecyclerView.ViewHolder(root)
}

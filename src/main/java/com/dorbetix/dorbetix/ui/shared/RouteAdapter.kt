/*
 * Shows a list of addresses in a RecyclerView with one attribution footer row after them, and
 * publishes each tapped address through addressClick. Assigning items replaces the list and
 * triggers a full rebind. getItemViewType marks the position just past the last address as FOOTER,
 * onCreateViewHolder picks the matching holder, and only destination holders are bound.
 */
package com.dorbetix.dorbetix.ui.shared

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.dorbetix.model.database.daos.Address
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.item_destination_place.view.*

class RouteAdapter : RecyclerView.Adapter<ViewHolder>() {

    private val itemViewId = R.layout.item_destination_place
    private val footerViewId = R.layout.include_google_attributions

    val addressClick = PublishSubject.create<Address>()

    var items: List<Address> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    // One extra row for the attribution footer, shown only when there are items
    override fun getItemCount() = if (items.isNotEmpty()) items.size + 1 else 0

    // Footer holders fail the cast and get no binding.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder as? DestinationViewHolder)?.onBind(position)
    }

    override fun getItemViewType(position: Int): Int {
        // With three items, positions 0 to 2 are addresses and position 3 is the footer.
        return if (position == items.size) FOOTER else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            FOOTER -> inflater.inflate(footerViewId, parent, false).let(::FooterViewHolder)
            else -> inflater.inflate(itemViewId, parent, false).let(::DestinationViewHolder)
        }
    }

    private fun getItem(position: Int): Address = items[position]

    inner class DestinationViewHolder(val view: View) : ViewHolder(view) {

        fun onBind(position: Int) {

            val address = getItem(position)

            // The listener is set again on each bind with the row's current address, so a recycled
            // view emits the right one.
            view.setOnClickListener { addressClick.onNext(address) }
            // A null name hides the header, so a recycled row shows no stale header text.
            address.name?.let {
                view.header.text = it
                view.header.visible()
            } ?: view.header.gone()

            val text = address.address
            view.body.text = text
        }
    }

    inner class FooterViewHolder(view: View) : ViewHolder(view)
}

const val FOOTER = -1

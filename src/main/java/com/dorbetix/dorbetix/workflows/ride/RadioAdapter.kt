/*
 * Shows radio stations in a RecyclerView where one row at a time is marked by a checkbox. The
 * selection is kept in selectedItem and selectedItemIndex. Assigning items while nothing is
 * selected looks up initialItem by id to choose the first selection, and tapping a row moves the
 * selection. A tap unchecks the previously selected row through the RecyclerView, then checks the
 * tapped one.
 */
package com.dorbetix.dorbetix.workflows.ride

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorbetix.model.services.dorbetix.endpoints.RadioStation
import com.dorbetix.dorbetix.R

class RadioAdapter(private val recyclerView: RecyclerView) :
    RecyclerView.Adapter<RadioAdapter.RadioViewHolder>() {

    /**
     * Must be assigned before items is set while no selection exists; otherwise the setter's read
     * throws UninitializedPropertyAccessException.
     */
    lateinit var initialItem: RadioStation

    var selectedItem: RadioStation? = null

    /**
     * A value of -1 means nothing is selected yet. While it stays -1, every assignment to items
     * searches for initialItem again.
     */
    private var selectedItemIndex = -1

    var items: List<RadioStation> = listOf()
        set(value) {
            field = value
            // If initialItem's id is missing from the list, find returns null and indexOf(null)
            // gives -1. The next assignment to items then tries again.
            if (selectedItemIndex == -1) {
                selectedItem = value.find { it.id == initialItem.id }
                selectedItemIndex = value.indexOf(selectedItem)
            }
            // Rebinds every row so that checkbox states follow the new list and selection.
            notifyDataSetChanged()
        }

    private val itemViewId: Int
        get() {
            return R.layout.item_radio_station
        }

    private fun getItem(position: Int): RadioStation = items[position]

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RadioViewHolder, position: Int) {
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RadioViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(itemViewId, parent, false)
        return RadioViewHolder(itemView)
    }

    /**
     * Records the selection and checks the box directly without notifying the adapter. The caller
     * must already have cleared the previous row.
     */
    internal fun setItem(checkBox: CheckBox, radioStation: RadioStation, position: Int) {
        selectedItem = radioStation
        checkBox.isChecked = true
        selectedItemIndex = position
    }

    inner class RadioViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        val checkBox: CheckBox = view.findViewById(R.id.checkBox)
        private val name: TextView = view.findViewById(R.id.name)
        private val genre: TextView = view.findViewById(R.id.genre)

        fun onBind(position: Int) {
            val station = getItem(position)

            checkBox.isChecked = position == selectedItemIndex
            // Making the checkbox not clickable lets taps fall through to the row's click
            // listener, which manages selection.
            checkBox.isClickable = false

            // A frequency of 0.0 is left blank. For example, 101.5 shows as "Name 101.5", while
            // 0.0 shows as "Name " with a trailing space.
            val frequency = when (station.frequency) {
                0.0 -> ""
                else -> "${station.frequency}"
            }
            name.text = "${station.name}".plus(" ").plus(frequency)
            // The genre line is left empty when the genre is exactly "Ads" or "!".
            genre.text = if (listOf("Ads", "!").contains(station.genre)) "" else station.genre

            view.setOnClickListener {
                // This returns null when the old row is off-screen or the index is -1. In that
                // case nothing is unchecked here, and a later bind draws that row unchecked
                // because the index has changed.
                val vh = recyclerView.findViewHolderForAdapterPosition(selectedItemIndex)
                if (vh is RadioViewHolder) {
                    vh.checkBox.isChecked = false
                }
                // Uses the position captured when this row was bound.
                setItem(checkBox, station, position)
            }
        }
    }
}

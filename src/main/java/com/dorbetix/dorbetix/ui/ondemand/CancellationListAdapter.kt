/*
 * Lists cancellation reasons as checkbox rows and keeps the user's picks, at most MAX_SELECTION of
 * them, in selectedData. Each user change to a checkbox adds or removes a reason and then hands
 * the whole list to adapterEvents. Tapping a row's text toggles the same checkbox, so it takes the
 * same path. onBindViewHolder sets the binding flag while it restores a checkbox, so recycling a
 * row does not look like a user pick.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorbetix.model.services.dorbetix.endpoints.CancellationReason
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.workflows.ondemand.CancellationAdapterEvents

/**
 * Compared with the shown description in lower case, not with the reason's name.
 */
private const val OTHER_OPTION = "other"

private const val MAX_SELECTION = 3

class CancellationListAdapter(val adapterEvents: CancellationAdapterEvents) :
    RecyclerView.Adapter<CancellationListAdapter.CancellationItem>() {
    var data: List<CancellationReason> = emptyList()
    var selectedData: MutableList<CancellationReason> = mutableListOf()


    override fun onBindViewHolder(holder: CancellationItem, position: Int) {
        holder.root.findViewById<TextView>(R.id.text).text = data[position].description
        // The tag carries the reason's name, which the listener reads back to build the selected
        // reason.
        holder.root.findViewById<CheckBox>(R.id.check).tag = data[position].name
        holder.binding = true
        holder.root.findViewById<CheckBox>(R.id.check).isChecked =
            selectedData.any { it.name == data[position].name }
        holder.binding = false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CancellationItem {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_cancellation_reason, parent, false)
        return CancellationItem(view)
    }

    override fun getItemCount() = data.size

    inner class CancellationItem(val root: View) : RecyclerView.ViewHolder(root) {
        var binding = false

        init {
            root.findViewById<CheckBox>(R.id.check).setOnCheckedChangeListener { checkbox, checked ->
                if (binding) return@setOnCheckedChangeListener
                val value = root.findViewById<TextView>(R.id.text).text.toString()

                // At the limit a fourth check is reversed. That reversal fires this listener again
                // as an uncheck, which tries to remove a reason that was never added.
                when {
                    // No more than 3 checkboxes may be selected
                    checked && selectedData.size == MAX_SELECTION -> root.findViewById<CheckBox>(R.id.check).isChecked =
                        false
                    checked -> {
                        // The new reason is built from the tag's name and the shown text rather
                        // than taken from data.
                        selectedData.add(CancellationReason(checkbox.tag.toString(), value))

                        // If Other is selected, focus the comment box.
                        if (value.toLowerCase() == OTHER_OPTION) {
                            adapterEvents.focusOtherComments()
                        }
                    }
                    else -> selectedData.remove(
                        CancellationReason(
                            root.findViewById<CheckBox>(R.id.check).tag.toString(),
                            value
                        )
                    )
                }

                // Update list of selected options
                adapterEvents.updateSelectedList(selectedData)
            }

            root.findViewById<TextView>(R.id.text).setOnClickListener {
                toggleCheck()
            }
        }

        /**
         * Toggles isChecked
         */
        fun toggleCheck() {
            with(root.findViewById<CheckBox>(R.id.check)) {
                isChecked = !isChecked
            }
        }
    }
}

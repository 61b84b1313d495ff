/*
 * Shows the licences list as an accordion in which one row at a time is open. onCreateView
 * inflates the layout, wires a vertical list with dividers to LicenseAdapter, and sends the close
 * icon to handleBack. The adapter keeps the open row's position in selectedItem. bind restores
 * each recycled row from that field without animation, and a click animates the old row shut and
 * the new one open while updating selectedItem.
 */
package com.dorbetix.dorbetix.ui.navigation.licenses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.ui.custom.LinkButton

import net.cachapa.expandablelayout.ExpandableLayout

class LicenseView : BaseView<LicensePresenter>() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.view_license, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        // The adapter keeps the RecyclerView so it can find other rows' holders on click and
        // scroll while a row expands.
        recyclerView.adapter =
            LicenseAdapter(recyclerView)
        recyclerView.addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))

        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            handleBack()
        }

        return view
    }

    private class LicenseAdapter(private val recyclerView: RecyclerView) :
        RecyclerView.Adapter<LicenseAdapter.ViewHolder>() {
        /**
         * Adapter position of the expanded row, or UNSELECTED; bind redraws from this field, not
         * from the views.
         */
        private var selectedItem = UNSELECTED

        private val items = licenses

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
            private val expandableLayout: ExpandableLayout = itemView.findViewById(R.id.expandableLayout)
            private val expandButton: View = itemView.findViewById(R.id.base)
            private val title: TextView = itemView.findViewById(R.id.title)
            private val link: LinkButton = itemView.findViewById(R.id.link)
            private val license: TextView = itemView.findViewById(R.id.license)

            init {
                expandableLayout.setOnExpansionUpdateListener(this)
                expandButton.setOnClickListener(this)
            }

            fun bind() {
                val position = adapterPosition

                val isSelected = selectedItem == position

                with(expandButton) {
                    this.isSelected = isSelected
                }

                with(expandableLayout) {
                    // No animation here, because a recycled holder must snap straight to the state
                    // of the row it now shows.
                    this.setExpanded(isSelected, false)
                }

                with(items[position]) {
                    title.text = this.name
                    this@ViewHolder.link.setLink(this.link)
                    this@ViewHolder.license.text = this.license
                }
            }

            override fun onClick(v: View) {
                // Finds the row that is open now so it can be collapsed. If nothing is open or
                // that row has scrolled off, there is no holder and the safe calls do nothing;
                // bind closes that row when it comes back.
                val previousHolder =
                    recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
                previousHolder?.expandButton?.isSelected = false
                previousHolder?.expandableLayout?.collapse()

                val position = adapterPosition
                // Example: with row 2 open, tapping row 2 has already collapsed it above, so only
                // the index is cleared. Tapping row 5 instead closes 2, opens 5 and leaves
                // selectedItem at 5.
                if (position == selectedItem) {
                    selectedItem = UNSELECTED
                } else {
                    expandButton.isSelected = true
                    expandableLayout.expand()
                    selectedItem = position
                }
            }

            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
                // Scrolls while the row grows so that its opened content is brought into view.
                if (state == ExpandableLayout.State.EXPANDING)
                    recyclerView.smoothScrollToPosition(adapterPosition)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_license, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind()
        }

        override fun getItemCount(): Int = items.size

        companion object {
            private var UNSELECTED = -1
        }
    }
}

/*
 * Shows the filter groups as a two-column grid of image tiles, each highlighted or dimmed by the
 * presenter's filter state. Tapping a tile asks the presenter again and redraws that tile. The
 * clear button opens a yes/no confirmation whose yes action clears every filter and rebinds the
 * grid. Leaving through the close button or back saves the filter.
 */
package com.dorbetix.dorbetix.ui.main.filter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.FilterButton
import com.dorbetix.dorbetix.workflows.main.FilterPresenter
import com.squareup.picasso.Picasso

class FilterView : DialogHostView<FilterPresenter>() {

    private lateinit var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_filter, container, false)
        view.findViewById<ImageView>(R.id.close).setOnClickListener { handleBack() }
        view.findViewById<FilterButton>(R.id.clearFilter).setOnClickListener { showDialog() }

        adapter = createAdapter(view.context)
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = GridLayoutManager(view.context, 2)
        recycler.adapter = adapter
        val divider = ContextCompat.getDrawable(view.context, R.drawable.grid_divider)
        // The span count 2 matches the two-column GridLayoutManager above.
        recycler.addItemDecoration(GridDividerItemDecoration(divider, divider, 2))
        return view
    }

    /**
     * The close button also routes here, so both ways out save the filter. Returning true marks
     * back as handled.
     */
    override fun handleBack(): Boolean {
        presenter.saveFilter()
        return true
    }

    override fun onCreateDialog(tag: String): Dialog {
        return ConfirmationDialog(activity as Context, {
            title = "Are you sure you want to clear all filters?"
            positiveText = getString(R.string.yes)
            negativeText = getString(R.string.no)
            // Clearing changes the presenter state that every tile reads, so the whole grid is
            // rebound to redraw the highlights.
            positive = {
                presenter.clearFilter()
                adapter.notifyDataSetChanged()
                dismissDialog()
            }
            negative = {
                dismissDialog()
            }
        })
    }

    private fun createAdapter(context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder> {
        return object: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            private val picasso: Picasso = Picasso.with(context)
            /**
             * The list is read once, when the adapter is built. Later rebinds index this same
             * reference.
             */
            private val items = presenter.filterGroups
            override fun getItemCount() = items.size
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = items[position]
                val itemView = holder.itemView
                val ids = item.ids()
                // Highlights the item when the flag differs from the presenter's answer
                val setState = { initial: Boolean ->
                    if (initial.xor(presenter.containsSet(ids, initial))) {
                        itemView.findViewById<ImageView>(R.id.image).alpha = 1.0f
                        itemView.findViewById<ImageView>(R.id.gradient).visible()
                    } else {
                        itemView.findViewById<ImageView>(R.id.image).alpha = 0.1f
                        itemView.findViewById<ImageView>(R.id.gradient).gone()
                    }

                }
                // Binding evaluates with true, and each tap evaluates with false. For example, if
                // containsSet(ids, true) is false at bind, true xor false is true, giving full
                // opacity and the gradient. If a tap's containsSet(ids, false) is false, the
                // result is false, which dims the image to 0.1 and hides the gradient.
                setState(true)
                itemView.setOnClickListener { setState(false) }
                itemView.findViewById<TextView>(R.id.name).text = item.groupingName
                picasso.load(item.imageUrl).into(itemView.findViewById<ImageView>(R.id.image))
            }
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return object: RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false)) {}
            }
        }
    }
}

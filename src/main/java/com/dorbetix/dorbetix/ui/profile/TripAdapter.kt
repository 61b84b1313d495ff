/*
 * Binds each TripHistoryData in dataSet to an item_my_trips row and emits the tapped item through
 * clickListener. A date header appears only on a row whose dateGroup differs from the row before
 * it, so each contiguous run of one group shares a single header. currentView 1 shows the est
 * label and a rounded-up whole cost, and any other value shows decimals. The adapter never
 * notifies itself, so changes to dataSet or showProgress appear only after an outside notify call.
 */
package com.dorbetix.dorbetix.ui.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.dorbetix.model.business.TripHistoryData
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.invisible
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.ui.custom.LoadingIndicator

import io.reactivex.subjects.PublishSubject

import kotlin.math.ceil
import kotlin.math.roundToInt

class TripAdapter(private val currentView: Int) : RecyclerView.Adapter<TripAdapter.TripViewHolder>() {

    /**
     * Hot subject: subscribers get only clicks made after they subscribe; the click listener is
     * reset on every bind, so a recycled row emits its current item.
     */
    var clickListener: PublishSubject<TripHistoryData> = PublishSubject.create()
    var showProgress = false
    var dataSet: MutableList<TripHistoryData> = ArrayList()
    private var groupByDate = ""

    inner class TripViewHolder(val root: View) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_trips, parent, false)
        return TripViewHolder(itemView)
    }

    override fun getItemCount(): Int = dataSet.size

    override fun onBindViewHolder(holder: TripViewHolder, position: Int) {
        val data = dataSet[position]
        holder.root.setOnClickListener { clickListener.onNext(data) }

        holder.root.findViewById<TextView>(R.id.est).visibleOrGone(currentView == 1)

        if (currentView == 1) {
            holder.root.findViewById<TextView>(R.id.cost).text = holder.root.context.getString(
                R.string.currency_cost_no_decimals,
                ceil(data.cost.toDoubleOrNull() ?: 0.0).roundToInt()
            )
        } else {
            holder.root.findViewById<TextView>(R.id.cost).text = holder.root.context.getString(
                R.string.currency_cost_with_decimals,
                data.cost.toDoubleOrNull() ?: 0.0
            )
        }

        // Compares with the previous item only, so two runs of the same dateGroup split by another
        // group each get a header; both branches set visibility because holders are recycled.
        if (position == 0 || data.dateGroup != dataSet[position - 1].dateGroup) {
            holder.root.findViewById<TextView>(R.id.dateHeader).text = data.dateGroup
            holder.root.findViewById<Group>(R.id.dateHeaderGroup).visible()
            groupByDate = data.dateGroup
        } else {
            holder.root.findViewById<Group>(R.id.dateHeaderGroup).gone()
        }

        holder.root.findViewById<TextView>(R.id.displayDate).text = data.displayDate
        holder.root.findViewById<TextView>(R.id.displayTime).text = data.displayTime

        when (data.type) {
            "ride" -> holder.root.findViewById<ImageView>(R.id.serviceImg)
                .setImageResource(R.drawable.ic_trips_ride)
            "drive" -> holder.root.findViewById<ImageView>(R.id.serviceImg)
                .setImageResource(R.drawable.ic_trips_drive)
        }

        // Only the last row carries the loading footer; the separator uses invisible rather than
        // gone so it keeps its layout space when hidden.
        if (position == dataSet.size - 1 && showProgress) {
            holder.root.findViewById<LoadingIndicator>(R.id.pageLoading).visible()
            holder.root.findViewById<LinearLayout>(R.id.progressSeparator).visible()
        } else {
            holder.root.findViewById<LoadingIndicator>(R.id.pageLoading).gone()
            holder.root.findViewById<LinearLayout>(R.id.progressSeparator).invisible()
        }
    }
}

/*
 * Shows picture thumbnails in a RecyclerView and sends taps on each row's remove button to the
 * presenter, naming the picture by its path. Setting pics replaces the whole list and rebinds
 * every row.
 */
package com.dorbetix.dorbetix.ui.reserve

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.workflows.ondemand.Picture

class PictureAdapter(private val presenter: ConditionReportPresenter) :
        RecyclerView.Adapter<PictureAdapter.ViewHolder>() {
    var pics: List<Picture> = listOf()
        set(value) {
            field = value
            // Each assignment redraws all rows, even when only one picture was added or removed.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_picture, parent, false))

    override fun getItemCount(): Int = pics.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val thumb = pics[position].thumb
        holder.itemView.findViewById<ImageView>(R.id.pictureView)
            .setImageBitmap(thumb)
        holder.itemView.findViewById<ImageButton>(R.id.remove)
                .setOnClickListener { presenter.removeImage(pics[position].path) }
    }

    class ViewHolder(view : View) : RecyclerView.ViewHolder(view)
}

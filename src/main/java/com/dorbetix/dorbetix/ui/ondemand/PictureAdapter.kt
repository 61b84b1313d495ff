/*
 * Lists the damage pictures as thumbnails in a RecyclerView, each with a remove button that asks
 * ReportDamagePresenter to drop that picture by its path. Assigning a new pics list redraws every
 * row.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.workflows.ondemand.Picture
import com.dorbetix.dorbetix.workflows.ondemand.ReportDamagePresenter

internal class PictureAdapter(private val presenter: ReportDamagePresenter) : RecyclerView.Adapter<PictureAdapter.ViewHolder>() {
    var pics: List<Picture> = listOf()
        set(value) {
            field = value
            // The assignment carries no diff, so every row is rebound each time the list is
            // replaced.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PictureAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_picture, parent, false))
    }

    override fun getItemCount(): Int = pics.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bitmap = pics[position].thumb
        holder.itemView.findViewById<ImageView>(R.id.pictureView).setImageBitmap(bitmap)
        holder.itemView.findViewById<ImageButton>(R.id.remove).setOnClickListener {
            // pics is read when the click happens, so the path comes from the current list at the
            // position captured when the row was bound.
            presenter.removeImage(pics[position].path)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

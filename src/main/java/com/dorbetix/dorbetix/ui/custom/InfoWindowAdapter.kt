/*
 * Supplies the views Google Maps shows for a marker: both callbacks inflate the info_window layout
 * and put the marker's title into its info text view. A new view is inflated on every call, and a
 * null marker leaves the text null.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.dorbetix.dorbetix.R

class InfoWindowAdapter(private val context: Context) : GoogleMap.InfoWindowAdapter {
    override fun getInfoContents(marker: Marker?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.info_window, null)
        val title = view.findViewById<TextView>(R.id.info)
        title.text = marker?.title
        return view
    }

    override fun getInfoWindow(marker: Marker?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.info_window, null)
        val title = view.findViewById<TextView>(R.id.info)
        title.text = marker?.title
        return view
    }
}

/*
 * Shows each entry of bannerData as one row built from item_top_banner, with a message, an
 * optional action button wired to the entry's callback, and an optional icon. Rows follow the
 * map's iteration order, which for mutableMapOf is insertion order; keys are never shown.
 */
package com.dorbetix.dorbetix.model

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbetix.model.BannerData
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.ui.custom.LinkButton

class BannerAdapter : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {

	var bannerData: MutableMap<String, BannerData> = mutableMapOf()

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
		val root:View = LayoutInflater.from(parent.context).inflate(R.layout.item_top_banner, parent, false)
		return BannerViewHolder(root)
	}

	override fun getItemCount(): Int {
		return bannerData.size;
	}

	override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
		val itemView = holder.root

		// Copies the values to a list on every bind so position can index them; position 2 picks
		// the third inserted entry.
		val bannerBean:BannerData =
				bannerData.values.toList()[position]

		itemView.findViewById<TextView>(R.id.banner_message).text = bannerBean.message

		if(!bannerBean.action.isNullOrBlank()) {
			itemView.findViewById<LinkButton>(R.id.banner_action).text = bannerBean.action ?: ""
			itemView.findViewById<LinkButton>(R.id.banner_action).setOnClickListener { bannerBean.callback.invoke() }
		} else {
			// Holders are reused, so the text and listener left by an earlier entry are cleared
			// here.
			itemView.findViewById<LinkButton>(R.id.banner_action).text = ""
			itemView.findViewById<LinkButton>(R.id.banner_action).setOnClickListener(null)
		}

		// Only a positive resource id is loaded; the visibility call below uses the same test, so
		// both agree on whether a row has an icon.
		if (bannerBean.iconRes > 0) {
			itemView.findViewById<ImageView>(R.id.banner_img).setImageResource(bannerBean.iconRes)
		}
		itemView.findViewById<ImageView>(R.id.banner_img).visibleOrGone(bannerBean.iconRes > 0)
	}

	inner class BannerViewHolder(val root: View): RecyclerView.ViewHolder(root)

}

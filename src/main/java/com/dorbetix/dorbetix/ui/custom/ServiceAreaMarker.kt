/*
 * A marker view that inflates its icon-and-name layout into itself and exposes the name label.
 * Setting titlePosition rearranges that label relative to the icon within the inflated root.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.groupHorizontally
import com.dorbetix.dorbetix.base.groupVertically

class ServiceAreaMarker @JvmOverloads
constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
  private val root: ConstraintLayout
  val title : AppCompatTextView

  init {
    // root and title can only be looked up after this inflation, because both ids belong to the
    // inflated layout.
    View.inflate(context, R.layout.include_service_area_marker, this)
    root = findViewById(R.id.root)
    title = findViewById(R.id.serviceAreaName)
  }

  var titlePosition: String = ""
    set(position) {
    field = position
    // The string is upper-cased and matched to a POSITION constant by name, so an unmatched string
    // makes valueOf throw IllegalArgumentException. Constants other than RIGHT and TOP leave the
    // layout unchanged.
    when(POSITION.valueOf(position.toUpperCase())) {
      POSITION.RIGHT -> root.groupHorizontally(R.id.serviceAreaIcon, R.id.serviceAreaName)
      POSITION.TOP -> root.groupVertically(R.id.serviceAreaName, R.id.serviceAreaIcon)
      else -> null
    }
  }
}

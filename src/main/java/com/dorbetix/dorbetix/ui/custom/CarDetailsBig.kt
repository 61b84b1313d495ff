/*
 * Compound view that inflates a car card layout into itself and shows a car image with a header
 * and a footer text. Values come either from XML attributes at construction or later from
 * setDetails, which derives all three from a DriveCar. An empty header or footer hides its text
 * view.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.PicassoLoad
import com.dorbetix.dorbetix.base.visibleOrGone

class CarDetailsBig @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val imageView: ImageView
    private var image: CharSequence? = null
    private var header: CharSequence? = null
    private var footer: CharSequence? = null

    init {
        // Attaches the inflated layout to this view, so the image and text views are looked up
        // inside it.
        LayoutInflater.from(context).inflate(R.layout.include_drive_hold_car, this, true)
        imageView = rootView.findViewById(R.id.carImage)
        // Attributes are read by index: 2 feeds the image, 1 the header and 0 the footer, and the
        // typed array is recycled once all three are read.
        attrs?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.CarDetailsBig, 0, 0)
            image = a.getText(2)
            header = a.getText(1)
            footer = a.getText(0)
            a.recycle()
        }

        // The image loader is skipped in the layout editor preview, while the texts are still set
        // there.
        if (!isInEditMode) {
            setImage(image?.toString())
        }
        // A missing attribute becomes an empty string, which makes the setter hide the text view.
        setHeader(header?.toString() ?: "")
        setFooter(footer?.toString() ?: "")
    }

    fun setImage(url: String?) {
        PicassoLoad(url, imageView, R.drawable.img_car_image_missing, context)
    }

    fun setHeader(header: String) {
        // Visibility follows emptiness, so an empty header is hidden rather than shown blank.
        rootView.findViewById<TextView>(R.id.carHeader).visibleOrGone(header.isNotEmpty())
        rootView.findViewById<TextView>(R.id.carHeader).text = header
    }

    fun setFooter(footer: String) {
        rootView.findViewById<TextView>(R.id.carFooter).visibleOrGone(footer.isNotEmpty())
        rootView.findViewById<TextView>(R.id.carFooter).text = footer
    }

    /**
     * The header is the plate label string built from make and plate; passing showAddress as false
     * clears the footer and hides it.
     */
    fun setDetails(car: DriveCar, showAddress: Boolean = true) {
        setImage(car.image)
        val carLabel =
            context.getString(R.string.unlock_text_car_details_plate, car.make, car.plate)
        setHeader(carLabel)
        setFooter(if (showAddress) car.address else "")
    }
}

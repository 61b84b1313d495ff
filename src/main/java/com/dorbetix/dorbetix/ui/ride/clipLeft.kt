package com.dorbetix.dorbetix.ui.ride

import android.graphics.Bitmap

import com.squareup.picasso.Transformation

/**
 * Picasso transformation that crops wide images to a square taken from their left edge.
 */
object clipLeft : Transformation {

    override fun transform(source: Bitmap?): Bitmap? {
        if (source == null) {
            return source
        }
        val width = source.width
        val height = source.height

        // Images less than 10% wider than tall are returned unchanged. With height 100, width 109
        // is kept and width 110 is cropped.
        if (width < height * 1.1) {
            return source
        }

        val result = Bitmap.createBitmap(source, 0, 0, height, height)
        // Picasso needs the source recycled when a new bitmap is returned.
        source.recycle()
        return result
    }

    /**
     * The fixed key keeps cached cropped images apart from uncropped ones.
     */
    override fun key(): String {
        return "clipLeft"
    }
}

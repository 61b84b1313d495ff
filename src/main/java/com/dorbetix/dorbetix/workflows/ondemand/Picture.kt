/*
 * Holds a path string together with an Android Bitmap thumbnail.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import android.graphics.Bitmap

data class Picture(
        val path: String,
        val thumb: Bitmap
)

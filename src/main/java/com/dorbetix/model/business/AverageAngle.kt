package com.dorbetix.model.business

import java.util.LinkedList

/**
 * Running mean of the last [size] angles, in radians. The angles are averaged as unit vectors, so
 * values on both sides of the ±π seam (e.g. 3.1 and -3.1) average to about π, not 0.
 */
class AverageAngle(private val size: Int) {

    private val values = LinkedList<Float>()

    fun putValue(angle: Float) {
        values.add(angle)
        if (values.size > size) {
            values.removeFirst()
        }
    }

    /**
     * The mean angle in radians, between -π and π; 0 before any value is put.
     */
    val average: Double
        get() = Math.atan2(values.sumOf { Math.sin(it.toDouble()) }, values.sumOf { Math.cos(it.toDouble()) })
}

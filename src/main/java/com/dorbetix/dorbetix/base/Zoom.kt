/*
 * Named zoom levels, each with its float value, from Default 17 down to Area 6.6.
 */
package com.dorbetix.dorbetix.base

enum class Zoom(val value: Float) {
    Default(17f),
    City(11f),
    Area(6.6f)
}

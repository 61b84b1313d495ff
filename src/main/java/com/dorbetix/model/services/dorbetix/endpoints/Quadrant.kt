/*
 * Four quadrants, each carrying a spaced, capitalised label in value.
 */
package com.dorbetix.model.services.dorbetix.endpoints

enum class Quadrant(val value: String) {
    LEFT_FRONT("Left Front"),
    RIGHT_FRONT("Right Front"),
    LEFT_REAR("Left Rear"),
    RIGHT_REAR("Right Rear")
}

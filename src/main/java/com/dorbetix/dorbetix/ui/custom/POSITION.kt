/*
 * Two-value enum naming a placement: TOP or RIGHT.
 */
package com.dorbetix.dorbetix.ui.custom

enum class POSITION {
    TOP, RIGHT
}

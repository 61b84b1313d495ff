/*
 * Names which control of a car row a tap came from.
 */
package com.dorbetix.dorbetix.ui.main.drivealt

enum class Button {
    Item,
    Hold,
    Info
}

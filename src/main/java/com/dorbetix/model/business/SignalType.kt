/*
 * Enumerates signal kinds, each paired with its string value.
 */
package com.dorbetix.model.business

enum class SignalType(val value: String) {
    FLASH_LIGHTS("lights"),
    HONK("honk"),
    BEEP("beep"),
    OTHER("vroom vroom")
}

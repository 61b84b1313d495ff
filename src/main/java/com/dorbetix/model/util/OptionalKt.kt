@file:JvmName("OptionalKt")

package com.dorbetix.model.util

/**
 * None holds no T, so the unchecked cast never yields a value of the wrong type.
 */
@Suppress("UNCHECKED_CAST")
fun <T> optional(value: T?): Optional<T> =
    if (value == null) Optional.None as Optional<T> else Optional.Some(value)

@JvmName("optionalOf")
fun <T> T?.optional(): Optional<T> = optional(this)

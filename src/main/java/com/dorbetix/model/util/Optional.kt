/*
 * A value-or-nothing wrapper: Some holds a value, None stands for absence, and optional() picks
 * None for null input. ifPresent and orElse run their callback only in the matching case and
 * return the receiver, so they can be chained.
 */
@file:JvmName("OptionalKt")

package com.dorbetix.model.util

sealed class Optional<out T> {
    /**
     * These are no-op defaults; each subclass overrides just the one it acts on.
     */
    open fun ifPresent(callback: (T) -> Unit): Optional<T> = this

    open fun orElse(callback: () -> Unit): Optional<T> = this

    abstract val valueOrNull: T?

    abstract val isPresent: Boolean

    data class Some<T>(val value: T) : Optional<T>() {
        override val valueOrNull = value

        override val isPresent = true

        override fun toString() = "Some($value)"

        override fun ifPresent(callback: (T) -> Unit): Optional<T> {
            callback(value)

            return this
        }

        override fun equals(other: Any?) = (this === other) || (other is Some<*> && value == other.value)

        override fun hashCode() = value.hashCode()
    }

    object None : Optional<Nothing>() {
        override val valueOrNull = null

        override val isPresent = false

        override fun orElse(callback: () -> Unit): Optional<Nothing> {
            callback()

            return this
        }

        override fun toString() = "None"
    }
}

/**
 * None is typed Optional<Nothing>, so it is cast to the caller's T.
 */
@Suppress("UNCHECKED_CAST")
fun <T> optional(value: T?): Optional<T> =
    if (value == null) Optional.None as Optional<T> else Optional.Some(value)

@JvmName("optionalOf")
fun <T> T?.optional(): Optional<T> = optional(this)

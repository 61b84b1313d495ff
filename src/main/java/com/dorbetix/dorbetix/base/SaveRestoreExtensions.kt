/*
 * Writes a BehaviorSubject's current value into a Bundle under a key, and later pushes a stored
 * value back into the subject. A save writes nothing when the subject has no value yet. A restore
 * emits through onNext only when the key is present, and returns whether it was.
 */
package com.dorbetix.dorbetix.base

import android.os.Bundle
import android.os.Parcelable

import io.reactivex.subjects.BehaviorSubject

import java.io.Serializable

fun BehaviorSubject<Boolean>.saveBoolean(key: String, bundle: Bundle) {
    // The hasValue check guards the `!!`.
    if (hasValue()) bundle.putBoolean(key, this.value!!)
}

fun BehaviorSubject<Boolean>.restoreBoolean(key: String, bundle: Bundle): Boolean {
    if (bundle.containsKey(key)) {
        // Restoring emits to all current subscribers just like a fresh value.
        this.onNext(bundle.getBoolean(key))
        return true
    }
    return false
}

fun <T : Parcelable> BehaviorSubject<T>.saveParcelable(key: String, bundle: Bundle) {
    if (hasValue()) bundle.putParcelable(key, this.value)
}

fun <T : Parcelable> BehaviorSubject<T>.restoreParcelable(key: String, bundle: Bundle): Boolean {
    if (bundle.containsKey(key)) {
        this.onNext(bundle.getParcelable(key))
        return true
    }
    return false
}

fun <T : Serializable> BehaviorSubject<T>.saveSerializable(key: String, bundle: Bundle) {
    if (hasValue()) bundle.putSerializable(key, this.value)
}

private inline fun <reified T : Serializable> BehaviorSubject<T>.restoreSerializable(key: String, bundle: Bundle): Boolean =
        if (bundle.containsKey(key)) {
            val serializable = bundle.getSerializable(key)
            // The stored object is cast unchecked to T.
            onNext(serializable as T)
            true
        } else false

package com.dorbetix.model.business

import com.github.salomonbrys.kotson.isWildcard
import com.github.salomonbrys.kotson.removeTypeWildcards
import com.google.gson.reflect.TypeToken

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Kotlin inline functions for operations on files.
 */
inline fun <reified T> FileModel.openFile(fileName: String) : T? {
    // TypeToken keeps the full generic type of T. Wildcards are stripped so Gson gets a concrete
    // type.
    val type = object : TypeToken<T>() {}.type
    val rawType = if (type is ParameterizedType && type.isWildcard()) {
        type.rawType
    } else {
        type.removeTypeWildcards()
    }
    return openFile<T>(fileName, rawType)
}

/**
 * The file name is the type's toString(), for example "class com.x.Foo". The same T therefore
 * always maps to the same file as saveFile(value).
 */
inline fun <reified T> FileModel.openFile() : T? {
    val type = object : TypeToken<T>() {}.type
    val rawType = if (type is ParameterizedType && type.isWildcard()) {
        type.rawType
    } else {
        type.removeTypeWildcards()
    }
    return openFile<T>(rawType.toString(), rawType)
}

inline fun <reified T> FileModel.openRaw(res: Int) : T {
    val type = object : TypeToken<T>() {}.type
    val rawType = if (type is ParameterizedType && type.isWildcard()) {
        type.rawType
    } else {
        type.removeTypeWildcards()
    }
    return openRaw<T>(res, rawType)
}

/**
 * The file name comes from the static type T, not the runtime class of value.
 */
inline fun <reified T : Any> FileModel.saveFile(value: T) : Boolean {
    val type = object : TypeToken<T>() {}.type
    val rawType = if (type is ParameterizedType && type.isWildcard()) {
        type.rawType
    } else {
        type.removeTypeWildcards()
    }
    return saveFile(rawType.toString(), value)
}

/**
 * Kotson's [com.github.salomonbrys.kotson.removeTypeWildcards] called on the type itself.
 */
fun Type.removeTypeWildcards(): Type = com.github.salomonbrys.kotson.removeTypeWildcards(this)

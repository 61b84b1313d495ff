/*
 * Saves objects as JSON text in the app's private files and reads them back, and reads JSON or
 * plain text from raw resources, all through one Gson. The class methods take an explicit
 * reflection Type. The reified extension functions below build that Type from their type argument
 * with TypeToken, strip wildcards, and delegate to those methods. The argument-less openFile and
 * saveFile use the type's toString as the file name, so a value saved as one type is found by
 * reading that same type.
 */
package com.dorbetix.model.business

import android.content.Context
import android.util.Log

import com.github.salomonbrys.kotson.isWildcard
import com.github.salomonbrys.kotson.removeTypeWildcards
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.io.FileNotFoundException
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Implementation of operations on files.
 */
class SLFileModel(private val context: Context) : FileModel {

    private val gson = Gson()

    /**
     * Reads the whole file into a string before parsing. Each failure, whether a missing file,
     * JSON that does not match, or any other exception, is logged and yields null, so callers see
     * the same result for a missing file and a bad one.
     */
    override fun <T> openFile(fileName: String, typeOfT: Type): T? {
        try {
            val json = context.openFileInput(fileName).bufferedReader().use{ it.readText() }
            Log.d(this::class.simpleName ?: "Anonymous", "Opened file with name $fileName")
            return gson.fromJson<T>(json, typeOfT)
        } catch (e: FileNotFoundException) {
            Log.e(this::class.simpleName ?: "Anonymous", "Couldn't find file with name $fileName")
        } catch (e: JsonSyntaxException) {
            Log.e(this::class.simpleName ?: "Anonymous", "Json structure is different from class")
        } catch (e: Exception) {
            Log.e(this::class.simpleName ?: "Anonymous", e.message)
        }
        return null
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name. The method returns true only after use
     * has closed the writer, and returns false with a log on any exception.
     */
    override fun saveFile(fileName: String, value: Any): Boolean {
        try {
            context.openFileOutput(fileName, Context.MODE_PRIVATE).bufferedWriter().use {
                it.write(gson.toJson(value))
            }
            Log.d(this::class.simpleName ?: "Anonymous", "Saved file with name $fileName" )
            return true
        } catch (e: IOException) {
            Log.e(this::class.simpleName ?: "Anonymous", "Couldn't write to file")
        } catch (e: Exception) {
            Log.e(this::class.simpleName ?: "Anonymous", e.message)
        }
        return false
    }

    /**
     * Unlike openFile, nothing here is caught, so a missing resource or JSON that does not match
     * propagates to the caller.
     */
    override fun <T> openRaw(res: Int, typeOfT: Type): T {
        val inputStream = context.resources.openRawResource(res)
        val json = inputStream.bufferedReader().use{ it.readText() }

        Log.d(this::class.simpleName ?: "Anonymous", "Opened raw with resource $res")

        // A String target type returns the raw text without JSON parsing
        val type = object : TypeToken<String>(){}.type
        val rawType = if (type is ParameterizedType && type.isWildcard()) {
            type.rawType
        } else {
            type.removeTypeWildcards()
        }

        // Example: openRaw<String>(id) passes String's class, which equals rawType, so the text
        // comes back exactly as read. Any other target, such as a data class, goes through Gson.
        return if (typeOfT == rawType) {
            json as T
        } else {
            gson.fromJson<T>(json, typeOfT)
        }
    }
}

/**
 * Kotlin inline functions for operations on files.
 */
inline fun <reified T> FileModel.openFile(fileName: String) : T? {
    // The anonymous TypeToken subclass keeps the reified type's full generic signature, such as
    // List<Foo>, at runtime. The branch below removes any wildcards in it before the Type is
    // handed on.
    val type = object : TypeToken<T>() {}.type
    val rawType = if (type is ParameterizedType && type.isWildcard()) {
        type.rawType
    } else {
        type.removeTypeWildcards()
    }
    return openFile<T>(fileName, rawType)
}

inline fun <reified T> FileModel.openFile() : T? {
    val type = object : TypeToken<T>() {}.type
    val rawType = if (type is ParameterizedType && type.isWildcard()) {
        type.rawType
    } else {
        type.removeTypeWildcards()
    }
    // For a plain class Foo the file name is "class " followed by Foo's qualified name, which is
    // the same name saveFile<Foo> writes to.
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

inline fun <reified T : Any> FileModel.saveFile(value: T) : Boolean {
    val type = object : TypeToken<T>() {}.type
    val rawType = if (type is ParameterizedType && type.isWildcard()) {
        type.rawType
    } else {
        type.removeTypeWildcards()
    }
    // Uses the same naming as the argument-less openFile, so saving and reading one type meet at
    // one file, and saving a second value of that type overwrites the first.
    return saveFile(rawType.toString(), value)
}

/**
 * Kotson's [com.github.salomonbrys.kotson.removeTypeWildcards] called on the type itself.
 */
fun Type.removeTypeWildcards(): Type = com.github.salomonbrys.kotson.removeTypeWildcards(this)

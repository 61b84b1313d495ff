package com.dorbetix.model.business

import androidx.annotation.RawRes
import java.lang.reflect.Type

/**
 * openFile may return null, while openRaw is declared non-null. typeOfT supplies the generic type
 * that erasure would otherwise lose.
 */
interface FileModel {
    /**
     * Saves the specified object to file with name fileName
     */
    fun saveFile(fileName: String, value: Any): Boolean

    /**
     * Opens the specified fileName
     * @return Object
     */
    fun <T> openFile(fileName: String, typeOfT: Type): T?

    /**
     * Opens the specified Raw Resource
     * @returns Object -  fully parsed into its fields
     */
    fun <T> openRaw(@RawRes res: Int, typeOfT: Type): T
}

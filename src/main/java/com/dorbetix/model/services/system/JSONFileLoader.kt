/*
 * Reads a classpath resource through the given class loader and returns its whole text, ending
 * every line with a newline.
 */
package com.dorbetix.model.services.system

import java.io.BufferedReader
import java.io.InputStreamReader

class JSONFileLoader(private val loader: ClassLoader) {

    fun getContentFromFile(resName: String): String {
        val stream = loader.getResourceAsStream(resName)

        return InputStreamReader(stream).buffered().run {
            val builder = StringBuilder()
            // use closes the reader after reading, and a last line without a newline still gains
            // one, so "a\nb" comes back as "a\nb\n".
            use { reader ->
                reader.lineSequence().forEach { line ->
                    builder.append(line + "\n")
                }
            }
            builder.toString()
        }
    }
}

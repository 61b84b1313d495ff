/*
 * Holds a message, a button label and a callback, each with a default value.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

data class Warning(val message: String = "", val button: String = "", val callback: () -> Unit = {})

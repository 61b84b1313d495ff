// Stand-in for the Jumio Netverify SDK's logger (com.jumio): hands on to android.util.Log.
package com.jumio.commons.log

object Log {

    @JvmStatic
    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }
}

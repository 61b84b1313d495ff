/*
 * Adapts TextWatcher to lambdas, passing an empty string to afterTextChanged for null and calling
 * the change lambda only when the text differs from the snapshot taken just before.
 */
package com.dorbetix.dorbetix.ui.custom

import android.text.Editable
import android.text.TextWatcher

class EditTextWatcher(
    afterTextChanged: (CharSequence) -> Unit = {},
    val beforeTxtChange: () -> Unit = {},
    onTextChanged: (CharSequence) -> Unit = {}
): TextWatcher {
    val afterTxtChange = afterTextChanged
    val onTxtChange = onTextChanged
    var text : String = ""
    override fun afterTextChanged(s: Editable?) {
        afterTxtChange(s ?: "")
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Snapshot used by onTextChanged to skip edits that leave the text the same.
        text = s.toString()
        beforeTxtChange()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Skip when the text did not actually change
        if((s.toString())==text){
            return
        }
        onTxtChange(s)

    }
}

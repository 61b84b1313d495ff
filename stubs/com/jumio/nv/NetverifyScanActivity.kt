// Stand-in for the Jumio Netverify SDK's scan screen (com.jumio): see NetverifySDK.kt. The
// licence is typed in rather than scanned; Done returns it as NetverifyDocumentData under
// NetverifySDK.EXTRA_SCAN_DATA, back returns a cancelled result with an error code and message.
package com.jumio.nv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NetverifyScanActivity : Activity() {

    private lateinit var number: EditText
    private lateinit var state: EditText
    private lateinit var birthDate: EditText
    private lateinit var expiry: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (16 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        form.addView(TextView(this).apply { text = "Driver's licence" })
        number = field(form, "Licence number", InputType.TYPE_CLASS_TEXT)
        state = field(form, "State (e.g. CA)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        birthDate = field(form, "Birth date ($DATE_PATTERN)", InputType.TYPE_CLASS_DATETIME)
        expiry = field(form, "Expiry date ($DATE_PATTERN)", InputType.TYPE_CLASS_DATETIME)
        form.addView(Button(this).apply {
            text = "Done"
            setOnClickListener { finishScan() }
        })
        setContentView(form)
    }

    private fun field(form: LinearLayout, hint: String, type: Int): EditText =
        EditText(this).apply {
            this.hint = hint
            inputType = type
            form.addView(this)
        }

    private fun finishScan() {
        val idNumber = number.text.toString().trim()
        val subdivision = state.text.toString().trim().toUpperCase(Locale.US)
        if (idNumber.isEmpty()) {
            number.error = "Required"
            return
        }
        if (subdivision.isEmpty()) {
            state.error = "Required"
            return
        }
        val dob = parseDate(birthDate) ?: return
        val expiryDate = parseDate(expiry) ?: return
        setResult(RESULT_OK, Intent().putExtra(NetverifySDK.EXTRA_SCAN_DATA,
            NetverifyDocumentData(idNumber, subdivision, dob, expiryDate)))
        finish()
    }

    /**
     * Marks the field and returns null when it holds no valid date.
     */
    private fun parseDate(field: EditText): Date? {
        val format = SimpleDateFormat(DATE_PATTERN, Locale.US).apply { isLenient = false }
        return try {
            format.parse(field.text.toString().trim())
        } catch (e: ParseException) {
            field.error = "Use $DATE_PATTERN"
            null
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED, Intent()
            .putExtra(NetverifySDK.EXTRA_ERROR_CODE, CANCELLED_CODE)
            .putExtra(NetverifySDK.EXTRA_ERROR_MESSAGE, "Scan cancelled by the user"))
        finish()
    }

    companion object {
        const val DATE_PATTERN = "yyyy-MM-dd"
        private const val CANCELLED_CODE = "250"
    }
}

// Stand-in for the Jumio Netverify SDK (com.jumio): see NetverifySDK.kt. What a scan read from
// the document, returned under NetverifySDK.EXTRA_SCAN_DATA.
package com.jumio.nv

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.util.Date

@Parcelize
class NetverifyDocumentData(
    val idNumber: String?,
    val subdivision: String?,
    val dob: Date?,
    val expiryDate: Date?
) : Parcelable

// Stand-in for the Jumio Netverify SDK (com.jumio.nv), an ID and face scanner that no registry
// serves. It is a device, so it is not rebuilt: its scan screen (NetverifyScanActivity) takes the
// licence number, state, birth date and expiry as typed and returns them as the scan's result.
// Only the members that the project calls.
package com.jumio.nv

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.jumio.core.enums.JumioDataCenter
import com.jumio.nv.data.document.NVDocumentType
import com.jumio.nv.data.document.NVDocumentVariant
import java.io.File

class NetverifySDK private constructor(activity: Activity, val dataCenter: JumioDataCenter) {

    enum class GoogleVisionStatus {
        OPERATIONAL,
        NOT_AVAILABLE,
        DIALOG_PENDING
    }

    /**
     * Starts the scan screen; its result comes back under REQUEST_CODE.
     */
    val intent: Intent = Intent(activity, NetverifyScanActivity::class.java)

    fun setRequireVerification(required: Boolean) {
        intent.putExtra(EXTRA_REQUIRE_VERIFICATION, required)
    }

    fun setRequireFaceMatch(required: Boolean) {
        intent.putExtra(EXTRA_REQUIRE_FACE_MATCH, required)
    }

    fun setPreselectedCountry(country: String) {
        intent.putExtra(EXTRA_COUNTRY, country)
    }

    fun setPreselectedDocumentTypes(types: ArrayList<NVDocumentType>) {
        intent.putExtra(EXTRA_DOCUMENT_TYPES, types.map { it.name }.toTypedArray())
    }

    fun setPreselectedDocumentVariant(variant: NVDocumentVariant) {
        intent.putExtra(EXTRA_DOCUMENT_VARIANT, variant.name)
    }

    fun setCustomerId(id: String) {
        intent.putExtra(EXTRA_CUSTOMER_ID, id)
    }

    companion object {
        const val REQUEST_CODE = 200
        const val EXTRA_SCAN_DATA = "com.jumio.nv.NetverifySDK.EXTRA_SCAN_DATA"
        const val EXTRA_ERROR_MESSAGE = "com.jumio.nv.NetverifySDK.EXTRA_ERROR_MESSAGE"
        const val EXTRA_ERROR_CODE = "com.jumio.nv.NetverifySDK.EXTRA_ERROR_CODE"

        internal const val EXTRA_REQUIRE_VERIFICATION = "com.jumio.nv.requireVerification"
        internal const val EXTRA_REQUIRE_FACE_MATCH = "com.jumio.nv.requireFaceMatch"
        internal const val EXTRA_COUNTRY = "com.jumio.nv.country"
        internal const val EXTRA_DOCUMENT_TYPES = "com.jumio.nv.documentTypes"
        internal const val EXTRA_DOCUMENT_VARIANT = "com.jumio.nv.documentVariant"
        internal const val EXTRA_CUSTOMER_ID = "com.jumio.nv.customerId"

        /**
         * The typed entry works on any platform.
         */
        @JvmStatic
        fun isSupportedPlatform(context: Context): Boolean = true

        /**
         * No face is detected here: the stand-in has nothing to wait for.
         */
        @JvmStatic
        fun isMobileVisionOperational(activity: Activity, requestCode: Int): GoogleVisionStatus =
            GoogleVisionStatus.OPERATIONAL

        /**
         * True when an su binary stands in one of the usual places.
         */
        @JvmStatic
        fun isRooted(context: Context): Boolean =
            listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su").any { File(it).exists() }

        @JvmStatic
        fun create(activity: Activity, apiToken: String, apiSecret: String, dataCenter: JumioDataCenter): NetverifySDK =
            NetverifySDK(activity, dataCenter)
    }
}

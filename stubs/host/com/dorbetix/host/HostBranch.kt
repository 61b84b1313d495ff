package com.dorbetix.host

import android.net.Uri
import io.branch.referral.Branch
import io.branch.referral.network.BranchRemoteInterface
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The host's stand-in for Branch's link service, whose servers can't be reached here:
 * Branch's SDK sends its requests through this remote interface. Opening a session resolves the
 * link that opened the app into the link's data, as Branch does for a long link: its query
 * parameters; a link made for the app carries its data in the same form. The SDK's other calls
 * (identity, logout, events) are attribution and get a plain empty answer.
 */
object HostBranch : BranchRemoteInterface() {
    private val identity = UUID.randomUUID().toString()

    /** Branch sends through the host from now on (App has made its instance). */
    fun install() = Branch.getInstance().setBranchRemoteInterface(this)

    /**
     * Branch keeps its instance in a static field, which outlives the app between tests: ends it
     * as the end of the app's process does.
     */
    fun shutDown() {
        Branch::class.java.getDeclaredMethod("shutDown").apply { isAccessible = true }.invoke(null)
    }

    override fun doRestfulGet(url: String) = BranchResponse("{}", 200)

    override fun doRestfulPost(url: String, payload: JSONObject): BranchResponse {
        if (url.endsWith("/v1/url")) return BranchResponse(JSONObject().put("url", link(payload.opt("data"))).toString(), 200)
        val answer = JSONObject()
                .put("session_id", UUID.randomUUID().toString())
                .put("identity_id", identity)
                .put("device_fingerprint_id", identity)
                .put("link", "https://dorbetix.app.link/?%24identity_id=$identity")
        if (url.endsWith("/install") || url.endsWith("/open")) {
            val link = payload.optString("android_app_link_url").ifEmpty { payload.optString("external_intent_uri") }
            answer.put("data", linkData(link).toString())
        }
        return BranchResponse(answer.toString(), 200)
    }

    /** A new link carries its data as query parameters, which [linkData] reads back when it is opened. */
    private fun link(data: Any?): String {
        val params = data as? JSONObject ?: (data as? String)?.let { JSONObject(it) } ?: JSONObject()
        val link = Uri.Builder().scheme("https").authority("dorbetix.app.link").path("/")
        params.keys().forEach { key -> params.opt(key).takeUnless { it is JSONObject || it is JSONArray }?.let { link.appendQueryParameter(key, it.toString()) } }
        return link.build().toString()
    }

    private fun linkData(link: String): JSONObject {
        if (link.isEmpty()) return JSONObject().put("+clicked_branch_link", false)
        val uri = Uri.parse(link)
        val data = JSONObject().put("+clicked_branch_link", true).put("~referring_link", link)
        uri.queryParameterNames.forEach { data.put(it, uri.getQueryParameter(it)) }
        return data
    }
}

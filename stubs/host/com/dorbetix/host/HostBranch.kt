package com.dorbetix.host

import android.net.Uri
import io.branch.referral.Branch
import io.branch.referral.network.BranchRemoteInterface
import org.json.JSONObject
import java.util.UUID

/**
 * The host's stand-in for Branch's link service, whose servers can't be reached here:
 * Branch's SDK sends its requests through this remote interface. Opening a session resolves the
 * link that opened the app into the link's data, as Branch does for a long link: its query
 * parameters. The SDK's other calls (identity, logout, events) are attribution and get a plain
 * empty answer.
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

    private fun linkData(link: String): JSONObject {
        if (link.isEmpty()) return JSONObject().put("+clicked_branch_link", false)
        val uri = Uri.parse(link)
        val data = JSONObject().put("+clicked_branch_link", true).put("~referring_link", link)
        uri.queryParameterNames.forEach { data.put(it, uri.getQueryParameter(it)) }
        return data
    }
}

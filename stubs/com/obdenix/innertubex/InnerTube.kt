// Stand-in for the maker's InnerTube client, written from its callers: JSON over okhttp to baseUrl.
package com.obdenix.innertubex

import com.obdenix.innertubex.extraction.ContentHints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class InnerTube(private val baseUrl: String = "https://music.youtube.com/youtubei/v1/") {
    data class SessionSnapshot(val visitorData: String? = null)

    var session = SessionSnapshot()
    private val client = OkHttpClient()

    private suspend fun post(endpoint: String, snapshot: SessionSnapshot, body: JSONObject) =
        withContext(Dispatchers.IO) {
            val context = JSONObject().put("client", JSONObject().put("visitorData", snapshot.visitorData))
            val json = body.put("context", context).toString().toRequestBody("application/json".toMediaType())
            client.newCall(Request.Builder().url(baseUrl + endpoint).post(json).build()).execute().use { JSONObject(it.body!!.string()) }
        }

    suspend fun fetchFreshVisitorData(snapshot: SessionSnapshot, allowCached: Boolean): String =
        snapshot.visitorData?.takeIf { allowCached }
            ?: post("visitor_id", snapshot, JSONObject()).getJSONObject("responseContext").getString("visitorData")

    /** The player response, with playabilityStatus.status and streamingData.adaptiveFormats (mimeType, bitrate, url). */
    suspend fun player(videoId: String, hints: ContentHints): JSONObject {
        val hintsJson = JSONObject().put("explicit", hints.explicit).put("isUploaded", hints.isUploaded)
        return post("player", session, JSONObject().put("videoId", videoId).put("contentHints", hintsJson))
    }
}

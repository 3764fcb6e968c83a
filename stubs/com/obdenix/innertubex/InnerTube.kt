// Stand-in for the maker's InnerTube client, written from its callers: it posts JSON with okhttp
// to baseUrl, which tests and the start point at a server on this machine.
package com.obdenix.innertubex

import com.obdenix.innertubex.extraction.ContentHints
import java.io.IOException
import kotlinx.coroutines.*
import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

data class PlayerResponse(val status: String, val formats: List<Format>) {
    data class Format(val itag: Int, val mimeType: String, val bitrate: Int, val url: String)
}

class InnerTube(private val baseUrl: String = "https://music.youtube.com/youtubei/v1/") {
    data class SessionSnapshot(val visitorData: String? = null)

    var session = SessionSnapshot()
    private val client = OkHttpClient()

    private suspend fun post(endpoint: String, snapshot: SessionSnapshot, body: JSONObject) =
        withContext(Dispatchers.IO) {
            val context = JSONObject().put("client", JSONObject().put("visitorData", snapshot.visitorData))
            val json = body.put("context", context).toString().toRequestBody("application/json".toMediaType())
            client.newCall(Request.Builder().url(baseUrl + endpoint).post(json).build()).execute().use {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code} from $endpoint")
                JSONObject(it.body!!.string())
            }
        }

    suspend fun fetchFreshVisitorData(snapshot: SessionSnapshot, allowCached: Boolean): String =
        snapshot.visitorData?.takeIf { allowCached }
            ?: post("visitor_id", snapshot, JSONObject()).getJSONObject("responseContext").getString("visitorData")

    suspend fun player(videoId: String, hints: ContentHints): PlayerResponse {
        val hintsJson = JSONObject().put("explicit", hints.explicit).put("isUploaded", hints.isUploaded)
        val json = post("player", session, JSONObject().put("videoId", videoId).put("contentHints", hintsJson))
        val formats = json.optJSONObject("streamingData")?.optJSONArray("adaptiveFormats")
        return PlayerResponse(
            json.getJSONObject("playabilityStatus").getString("status"),
            List(formats?.length() ?: 0) {
                val f = formats!!.getJSONObject(it)
                PlayerResponse.Format(f.getInt("itag"), f.getString("mimeType"), f.getInt("bitrate"), f.getString("url"))
            },
        )
    }
}

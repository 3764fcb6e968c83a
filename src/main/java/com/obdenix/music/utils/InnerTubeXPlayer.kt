/*
 * Chooses an audio stream for a video. If the shared session has no visitor data, it first stores
 * some from AppOnCreate1().fetchVisitorData. It then requires playability status OK and keeps only
 * the audio/ adaptive formats. HIGH, or AUTO on an unmetered network, takes the highest bitrate;
 * anything else takes the lowest. Every failure comes back as a failed Result.
 */
package com.obdenix.music.utils

import android.net.ConnectivityManager
import com.obdenix.innertubex.InnerTube
import com.obdenix.innertubex.extraction.*
import com.obdenix.music.AppOnCreate1
import com.obdenix.music.constants.AudioQuality
import org.json.JSONObject

object InnerTubeXPlayer {
    var innerTube = InnerTube()

    suspend fun playerResponseForPlayback(
        videoId: String,
        audioQuality: AudioQuality,
        connectivityManager: ConnectivityManager,
        contentHints: ContentHints,
    ): Result<JSONObject> =
        runCatching {
            val director = PlayerClientDirector(innerTube)
            val snapshot = innerTube.session
            if (snapshot.visitorData == null) {
                innerTube.session = snapshot.copy(visitorData = AppOnCreate1().fetchVisitorData(director, snapshot))
            }
            val response = innerTube.player(videoId, contentHints)
            val status = response.getJSONObject("playabilityStatus").getString("status")
            check(status == "OK") { "Not playable: $status" }
            val all = response.getJSONObject("streamingData").getJSONArray("adaptiveFormats")
            // Example: audio at 128 and 50 plus video at 900 leaves 128 and 50, and AUTO on a
            // metered network picks 50.
            val formats = List(all.length(), all::getJSONObject).filter { it.getString("mimeType").startsWith("audio/") }
            val highest =
                audioQuality == AudioQuality.HIGH ||
                    audioQuality == AudioQuality.AUTO && !connectivityManager.isActiveNetworkMetered
            (if (highest) formats.maxByOrNull { it.getInt("bitrate") } else formats.minByOrNull { it.getInt("bitrate") })
                ?: error("No audio format")
        }
}

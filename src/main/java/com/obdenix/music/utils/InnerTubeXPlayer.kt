package com.obdenix.music.utils

import android.net.ConnectivityManager
import com.obdenix.innertubex.*
import com.obdenix.innertubex.extraction.*
import com.obdenix.music.AppOnCreate1
import com.obdenix.music.constants.AudioQuality

object InnerTubeXPlayer {
    var innerTube = InnerTube()

    /** HIGH: the highest bitrate; LOW: the lowest; AUTO: the lowest on a metered network. */
    suspend fun playerResponseForPlayback(
        videoId: String,
        audioQuality: AudioQuality,
        connectivityManager: ConnectivityManager,
        contentHints: ContentHints,
    ): Result<PlayerResponse.Format> =
        runCatching {
            val director = PlayerClientDirector(innerTube)
            val snapshot = innerTube.session
            if (snapshot.visitorData == null) {
                innerTube.session = snapshot.copy(visitorData = AppOnCreate1().fetchVisitorData(director, snapshot) as String)
            }
            val response = innerTube.player(videoId, contentHints)
            check(response.status == "OK") { "Not playable: ${response.status}" }
            val formats = response.formats.filter { it.mimeType.startsWith("audio/") }
            val highest =
                audioQuality == AudioQuality.HIGH ||
                    audioQuality == AudioQuality.AUTO && !connectivityManager.isActiveNetworkMetered
            (if (highest) formats.maxByOrNull { it.bitrate } else formats.minByOrNull { it.bitrate })
                ?: error("No audio format")
        }
}

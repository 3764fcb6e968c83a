/*
 * Resolves each request to a stream URL just before it opens. The media id is the DataSpec's key,
 * or its URI when there is no key. The factory blocks on AppOnCreate1().downloadPlayback, rethrows
 * any failure and swaps in the url field of the returned JSON. audioQuality reads the stored
 * setting anew on each access.
 */
package com.obdenix.music.playback

import android.content.Context
import android.net.*
import androidx.media3.datasource.*
import com.obdenix.music.AppOnCreate1
import com.obdenix.music.constants.*
import com.obdenix.music.db.MusicDatabase
import com.obdenix.music.utils.*
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class DownloadUtil(private val context: Context, val database: MusicDatabase) {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
    val audioQuality get() = runBlocking { AudioQuality.valueOf(context.dataStore.get(AudioQualityKey, "AUTO")) }

    val dataSourceFactory =
        ResolvingDataSource.Factory(DefaultHttpDataSource.Factory()) { dataSpec ->
            val mediaId = dataSpec.key ?: dataSpec.uri.toString()
            val format = runBlocking { AppOnCreate1().downloadPlayback(this@DownloadUtil, mediaId) }.getOrThrow()
            dataSpec.withUri(Uri.parse((format as JSONObject).getString("url")))
        }
}

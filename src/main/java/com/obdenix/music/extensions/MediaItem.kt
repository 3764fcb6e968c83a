/*
 * Turns MediaMetadata into a playable, non-browsable Media3 item whose media id and URI are both
 * the song id, which DownloadUtil later resolves. A null thumbnail leaves the item without
 * artwork.
 */
package com.obdenix.music.extensions

import android.net.Uri
import androidx.media3.common.MediaItem
import com.obdenix.music.models.MediaMetadata

fun MediaMetadata.toMediaItem(): MediaItem =
    MediaItem.Builder()
        .setMediaId(id)
        .setUri(id)
        .setMediaMetadata(
            androidx.media3.common.MediaMetadata.Builder()
                .setTitle(title)
                .setArtworkUri(thumbnailUrl?.let(Uri::parse))
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .build(),
        ).build()

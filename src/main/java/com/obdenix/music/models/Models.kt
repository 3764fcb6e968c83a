/*
 * MediaMetadata copies a Song's id, title, thumbnail and explicit flag. MusicService
 * Java-serializes PersistPlayerState so player state survives a restart.
 */
package com.obdenix.music.models

import com.obdenix.music.db.entities.Song
import java.io.Serializable

data class MediaMetadata(val id: String, val title: String, val thumbnailUrl: String?, val explicit: Boolean)

fun Song.toMediaMetadata() = MediaMetadata(song.id, song.title, song.thumbnailUrl, song.explicit)

data class PersistPlayerState(
    val volume: Float,
    val currentMediaItemIndex: Int,
    val currentPosition: Long,
) : Serializable

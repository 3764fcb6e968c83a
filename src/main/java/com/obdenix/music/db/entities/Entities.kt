/*
 * Defines the Room entities for songs, playlists and the rows that join them. Song and Playlist
 * embed an entity so that queries can return them.
 */
package com.obdenix.music.db.entities

import androidx.room.*

@Entity(tableName = "song")
data class SongEntity(
    @PrimaryKey val id: String,
    val title: String,
    val thumbnailUrl: String? = null,
    val explicit: Boolean = false,
    val isUploaded: Boolean = false,
    val isVideo: Boolean = false,
    val liked: Boolean = false,
    val loudnessDb: Double? = null,
)

data class Song(@Embedded val song: SongEntity)

@Entity(tableName = "playlist")
data class PlaylistEntity(@PrimaryKey val id: String, val name: String)

data class Playlist(@Embedded val playlist: PlaylistEntity)

/**
 * position sets the order within a playlist. The generated id lets one song appear more than once.
 */
@Entity(tableName = "playlist_song_map")
data class PlaylistSongMap(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: String,
    val songId: String,
    val setVideoId: String? = null,
    val position: Int,
)

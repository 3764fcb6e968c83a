/*
 * Sets up Room for the song, playlist and playlist_song_map tables. DatabaseDao holds the queries.
 * MusicDatabase wraps the Room database, delegates every DAO call to delegate.dao and adds a bulk
 * playlist insert that runs in a transaction. create builds it on the file song.db.
 */
package com.obdenix.music.db

import android.content.Context
import androidx.room.*
import com.obdenix.music.db.entities.*
import kotlinx.coroutines.flow.Flow

@Dao
interface DatabaseDao {
    @Query("SELECT * FROM song WHERE id = :id")
    suspend fun songEntity(id: String): SongEntity?

    @Query("SELECT * FROM song WHERE id = :id")
    fun song(id: String): Flow<Song?>

    @Query("SELECT * FROM playlist WHERE id = :id")
    fun playlist(id: String): Flow<Playlist?>

    @Query("UPDATE song SET liked = NOT liked WHERE id = :id")
    suspend fun toggleLike(id: String)

    /**
     * Changes only rows that are videos and have no thumbnail, building the URL from the row's own
     * id. Plain songs and rows that already have a URL are left as they are.
     */
    @Query("UPDATE song SET thumbnailUrl = 'https://i.ytimg.com/vi/' || id || '/hqdefault.jpg' WHERE isVideo AND thumbnailUrl IS NULL")
    suspend fun repairMissingVideoThumbnails()

    /**
     * Returns null when the playlist has no entries.
     */
    @Query("SELECT MAX(position) FROM playlist_song_map WHERE playlistId = :playlistId")
    suspend fun lastPosition(playlistId: String): Int?

    @Query("UPDATE playlist_song_map SET position = position + :count WHERE playlistId = :playlistId")
    suspend fun shiftPositions(playlistId: String, count: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(song: SongEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(playlist: PlaylistEntity)

    /**
     * Has no conflict strategy. Each row is passed with id 0, so Room generates a new id and the
     * same song can be added twice.
     */
    @Insert
    suspend fun insert(maps: List<PlaylistSongMap>)
}

@Database(entities = [SongEntity::class, PlaylistEntity::class, PlaylistSongMap::class], version = 1, exportSchema = false)
abstract class InternalDatabase : RoomDatabase() {
    abstract val dao: DatabaseDao
}

class MusicDatabase(val delegate: InternalDatabase) : DatabaseDao by delegate.dao {
    suspend fun addSongsToPlaylist(playlist: Playlist, songs: List<Pair<String, String?>>, prepend: Boolean) {
        val playlistId = playlist.playlist.id
        // Runs the shift and the inserts in one transaction, so they are stored together or not at
        // all.
        delegate.withTransaction {
            if (prepend) shiftPositions(playlistId, songs.size)
            // Appending starts one past the current maximum, or at 0 for an empty playlist (null
            // falls back to -1, plus 1). Example: with positions 0 and 1 and two new songs,
            // appending gives 2 and 3; prepending first moves the old rows to 2 and 3 and puts the
            // new songs at 0 and 1.
            val start = if (prepend) 0 else (lastPosition(playlistId) ?: -1) + 1
            insert(songs.mapIndexed { i, (songId, setVideoId) -> PlaylistSongMap(0, playlistId, songId, setVideoId, start + i) })
        }
    }

    companion object {
        fun create(context: Context) =
            MusicDatabase(Room.databaseBuilder(context, InternalDatabase::class.java, "song.db").build())
    }
}

/*
 * A Media3 library service built around one ExoPlayer. onCreate copies playerVolume into
 * player.volume and starts AppOnCreate1's settings observer and licence loop. onDestroy
 * Java-serializes the volume, item index and position to persist_player_state, and the next
 * onCreate passes them to persistVolume. sessionCallback answers item lookups and the custom add
 * command with futures on the main scope.
 */
package com.obdenix.music.playback

import android.os.Bundle
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.*
import com.obdenix.music.*
import com.obdenix.music.constants.AudioNormalizationKey
import com.obdenix.music.models.PersistPlayerState
import com.obdenix.music.utils.*
import java.io.*
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.guava.future

class MusicService : MediaLibraryService() {
    private val scope = MainScope()
    val database get() = (application as App).database
    lateinit var player: ExoPlayer
    var secondaryPlayer: ExoPlayer? = null
    var fadingPlayer: ExoPlayer? = null
    val playerVolume = MutableStateFlow(1f)
    /**
     * With no current item, this queries the empty id.
     */
    val currentSong get() = database.song(player.currentMediaItem?.mediaId.orEmpty())
    lateinit var mediaSession: MediaLibrarySession
    private val stateFile get() = File(filesDir, "persist_player_state")

    val sessionCallback =
        object : MediaLibrarySession.Callback {
            override fun onGetItem(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String) =
                scope.future { AppOnCreate1().loadMediaItem(database, mediaId) }

            // Android Auto's "add to playlist" action.
            override fun onCustomCommand(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                customCommand: SessionCommand,
                args: Bundle,
            ) = scope.future {
                AppOnCreate1().addCurrentSong(this@MusicService)
                SessionResult(SessionResult.RESULT_SUCCESS)
            }
        }

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build()
        mediaSession = MediaLibrarySession.Builder(this, player, sessionCallback).build()
        scope.launch { playerVolume.collect { player.volume = it } }
        scope.launch { AppOnCreate1().observeSettings(this@MusicService, Ref.BooleanRef()) }
        scope.launch { AppOnCreate1().licenseLoop(this@MusicService) }
        if (stateFile.exists()) {
            val state = ObjectInputStream(stateFile.inputStream()).use { it.readObject() as PersistPlayerState }
            scope.launch { AppOnCreate1().persistVolume(this@MusicService, state) }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    fun toggleLike() {
        val id = player.currentMediaItem?.mediaId ?: return
        scope.launch { database.toggleLike(id) }
    }

    fun maybeRecheckNormalization() {
        val id = player.currentMediaItem?.mediaId
        scope.launch {
            val loudnessDb = id?.let { database.songEntity(it)?.loudnessDb }
            val on = loudnessDb != null && dataStore.get(AudioNormalizationKey, false)
            // The gain is 10^(-loudnessDb/20), capped at 1 so tracks are never boosted. For
            // example, loudnessDb 6.0 gives about 0.501. With normalization off or no loudness
            // stored, the gain is 1.
            val gain = if (on) 10.0.pow(-loudnessDb!! / 20).coerceAtMost(1.0) else 1.0
            // Multiplies playerVolume's value, not the current player volume, so repeated calls do
            // not compound. The collector started in onCreate sets the plain value again the next
            // time playerVolume emits.
            player.volume = playerVolume.value * gain.toFloat()
        }
    }

    fun generateSessionNonce() = UUID.randomUUID().toString()

    override fun onDestroy() {
        // Saves the state before the player is released, because it reads the live player.
        val state = PersistPlayerState(playerVolume.value, player.currentMediaItemIndex, player.currentPosition)
        ObjectOutputStream(stateFile.outputStream()).use { it.writeObject(state) }
        scope.cancel()
        mediaSession.release()
        player.release()
        super.onDestroy()
    }
}

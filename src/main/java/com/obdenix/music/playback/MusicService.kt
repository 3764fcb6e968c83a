package com.obdenix.music.playback

import android.os.Bundle
import androidx.media3.common.*
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.*
import androidx.media3.session.MediaSession.ConnectionResult
import com.obdenix.music.*
import com.obdenix.music.constants.AudioNormalizationKey
import com.obdenix.music.models.PersistPlayerState
import com.obdenix.music.utils.*
import java.io.*
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.guava.future

class MusicService : MediaLibraryService() {
    private val scope = MainScope()
    val database get() = (application as App).database
    lateinit var player: ExoPlayer
    var secondaryPlayer: ExoPlayer? = null
    var fadingPlayer: ExoPlayer? = null
    val playerVolume = MutableStateFlow(1f)
    private val currentMediaId = MutableStateFlow<String?>(null)

    @OptIn(ExperimentalCoroutinesApi::class)
    val currentSong = currentMediaId.flatMapLatest { id -> id?.let { database.song(it) } ?: flowOf(null) }
    lateinit var mediaSession: MediaLibrarySession
    private val stateFile get() = File(filesDir, "persist_player_state")

    val sessionCallback =
        object : MediaLibrarySession.Callback {
            override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo) =
                ConnectionResult.AcceptedResultBuilder(session).setAvailableSessionCommands(
                    ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon().add(addToPlaylist).build(),
                ).build()

            override fun onGetItem(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String) =
                scope.future { AppOnCreate1().loadMediaItem(database, mediaId) }

            // The Android Auto "add to playlist" button of the session's layout.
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
        player.addListener(
            object : Player.Listener {
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    currentMediaId.value = mediaItem?.mediaId
                }
            },
        )
        val button = CommandButton.Builder(CommandButton.ICON_PLAYLIST_ADD).setDisplayName("Add to playlist")
        mediaSession = MediaLibrarySession.Builder(this, player, sessionCallback)
            .setMediaButtonPreferences(listOf(button.setSessionCommand(addToPlaylist).build())).build()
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
        val id = currentMediaId.value ?: return
        scope.launch { database.toggleLike(id) }
    }

    /** Player volume = playerVolume, times the current song's loudness gain (at most 1) while normalization is on. */
    fun maybeRecheckNormalization() {
        val id = player.currentMediaItem?.mediaId
        scope.launch {
            val loudnessDb = id?.let { database.songEntity(it)?.loudnessDb }
            val on = loudnessDb != null && dataStore.get(AudioNormalizationKey, false)
            val gain = if (on) 10.0.pow(-loudnessDb!! / 20).coerceAtMost(1.0) else 1.0
            player.volume = playerVolume.value * gain.toFloat()
        }
    }

    fun generateSessionNonce() = UUID.randomUUID().toString()

    override fun onDestroy() {
        val state = PersistPlayerState(playerVolume.value, player.currentMediaItemIndex, player.currentPosition)
        ObjectOutputStream(stateFile.outputStream()).use { it.writeObject(state) }
        scope.cancel()
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    companion object {
        val addToPlaylist = SessionCommand("ADD_TO_PLAYLIST", Bundle.EMPTY)
    }
}

/*
 * Holds standalone suspending routines that other parts of the app and its libraries call, passing
 * in the objects they work on. Each function reads or writes fields on the objects it receives and
 * keeps no state of its own. The functions fall into groups: Compose UI plumbing (text input
 * sessions, animation scale, recomposer shutdown, scroll capture, popup position tracking),
 * DataStore and Room internals (applying updates, draining the actor queue, running transactions),
 * image and visitor-data fetches, and start-up and playback tasks that read preferences and act on
 * the music service. No function here calls another member of this class, so call order matters
 * only within each function's own steps.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.obdenix.music

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.AndroidPlatformTextInputSession
import androidx.compose.ui.platform.InputMethodSession
import androidx.compose.ui.platform.compositionContext
import androidx.compose.ui.relocation.bringIntoView
import androidx.compose.ui.scrollcapture.ComposeScrollCaptureCallback
import androidx.compose.ui.text.input.TextInputSession
import androidx.compose.ui.viewinterop.BringIntoViewNode
import androidx.compose.ui.window.PopupLayout
import androidx.datastore.core.Data
import androidx.datastore.core.DataStoreImpl
import androidx.datastore.core.Final
import androidx.datastore.core.Message
import androidx.datastore.core.NoValueDataState
import androidx.datastore.core.ReadException
import androidx.datastore.core.SimpleActor
import androidx.datastore.core.UnInitialized
import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.room.RoomDatabase
import androidx.room.Transactor
import androidx.room.TriggerBasedInvalidationTracker
import androidx.room.coroutines.PassthroughConnection
import androidx.room.coroutines.PooledConnectionImpl
import coil3.decode.DataSource
import coil3.fetch.SourceFetchResult
import coil3.network.NetworkFetcher
import coil3.network.NetworkResponse
import com.obdenix.innertubex.InnerTube.SessionSnapshot
import com.obdenix.innertubex.extraction.ContentHints
import com.obdenix.innertubex.extraction.PlayerClientDirector
import com.obdenix.music.constants.AddToPlaylistPosition
import com.obdenix.music.constants.AddToPlaylistPositionKey
import com.obdenix.music.constants.AndroidAutoTargetPlaylistKey
import com.obdenix.music.constants.AudioNormalizationKey
import com.obdenix.music.constants.CoilMaxSizeMbKey
import com.obdenix.music.constants.LastSeenVersionKey
import com.obdenix.music.constants.ListenTogetherDeviceNameKey
import com.obdenix.music.constants.SimpMusicMigrationDoneKey
import com.obdenix.music.constants.VideoThumbnailMigrationDoneKey
import com.obdenix.music.db.MusicDatabase
import com.obdenix.music.db.entities.SongEntity
import com.obdenix.music.discord.DiscordGateway
import com.obdenix.music.extensions.toMediaItem
import com.obdenix.music.gshopy.LicenseAccess
import com.obdenix.music.listentogether.ListenTogetherClient
import com.obdenix.music.models.PersistPlayerState
import com.obdenix.music.models.toMediaMetadata
import com.obdenix.music.playback.DownloadUtil
import com.obdenix.music.playback.MusicService
import com.obdenix.music.utils.InnerTubeXPlayer
import com.obdenix.music.utils.dataStore
import com.obdenix.music.utils.get
import com.obdenix.music.utils.safeDataStoreEdit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import timber.log.Timber
import py.com.gamershop.musica.obdenix.R

/**
 * Compared with the stored last-seen version in checkVersion; any other stored value, or none at
 * all, raises the dialog flag.
 */
private const val LAST_SEEN_VERSION = "13.7.0"

/** Suspending bodies used by the app, its services and its libraries. */
class AppOnCreate1 {

    /**
     * Reads one preferences snapshot through first(), so later DataStore changes do not update the
     * cached size; it becomes null when the key is unset.
     */
    suspend fun cachedCoilCacheSize(app: App) {
            app.cachedCoilCacheSize =
                app.dataStore.data.map { it[CoilMaxSizeMbKey] }.first()
        }

    /**
     * Starts platform input and registers a new TextInputSession as the service's current session,
     * then suspends until cancelled because the continuation is never resumed. Cancellation is
     * therefore the only way out, and callers must cancel the coroutine to end input.
     */
    suspend fun waitForInputSession(session: InputMethodSession, platformSession: AndroidPlatformTextInputSession): Nothing =
            suspendCancellableCoroutine { continuation ->
                val textInputService = platformSession.textInputService
                val platformTextInputService = textInputService.platformTextInputService
                platformTextInputService.startInput()
                textInputService._currentInputSession.set(
                    TextInputSession(textInputService, platformTextInputService),
                )
                // Cleanup runs on the cancellation path, disposing the session first and then
                // stopping platform input.
                continuation.invokeOnCancellation {
                    session.dispose()
                    platformSession.textInputService.platformTextInputService.stopInput()
                }
            }

    /**
     * Does not return normally because StateFlow collection does not complete; each emitted scale
     * value is copied into the impl until the caller cancels.
     */
    suspend fun collectScaleFactor(flow: StateFlow<Float>, impl: androidx.compose.ui.platform.MotionDurationScaleImpl): Nothing {
                flow.collect { value ->
                    impl.scaleFactor = value
                }
            }

    /**
     * Suspends until the recomposer reaches ShutDown; the finally block also runs on cancellation,
     * so the tag check happens on both paths.
     */
    suspend fun joinRecomposer(recomposer: Recomposer, view: View) {
                    try {
                        recomposer.currentState
                            .first { it == Recomposer.State.ShutDown }
                    } finally {
                        // The identity check leaves the tag alone when it now points at a
                        // different composition context.
                        if (view.compositionContext === recomposer) {
                            view.setTag(R.id.androidx_compose_ui_view_composition_context, null)
                        }
                    }
                }

    /**
     * Scrolls by the negative of the tracked amount to undo the capture offset, e.g. scrollAmount
     * 300 scrolls by -300. It then tells the listener the session ended, and only after that runs
     * the completion callback.
     */
    suspend fun scrollCapture(callback: ComposeScrollCaptureCallback, onDone: Runnable) {
            callback.scrollTracker
                .scrollBy(-callback.scrollTracker.scrollAmount)
            callback.listener.onSessionEnded()
            onDone.run()
        }

    /**
     * The lambda returns the same rect on each call, so the node's request targets that fixed
     * rectangle.
     */
    suspend fun bringIntoView(node: BringIntoViewNode, rect: Rect) {
                    node.bringIntoView { rect }
                }

    /**
     * Polls once per animation frame while the scope is active, and refreshes the popup's parent
     * bounds only when the compose view has moved on screen.
     */
    suspend fun watchLocation(scope: CoroutineScope, layout: PopupLayout) {
                    while (scope.isActive) {
                        withInfiniteAnimationFrameNanos { }
                        // The array is reused: it still holds the last recorded position, which is
                        // copied out before getLocationOnScreen overwrites it.
                        val outLocation = layout.locationOnScreen
                        // While the popup is detached the position is not read, so the stored
                        // coordinates stay as they were until it is attached again.
                        if (!layout.isAttachedToWindow) {
                            continue
                        }
                        val previousX = outLocation[0]
                        val previousY = outLocation[1]
                        layout.composeView.getLocationOnScreen(outLocation)
                        // Example: previous (100, 200) and new (100, 200) skip the update, while
                        // new (100, 240) triggers it.
                        if (previousX == outLocation[0] && previousY == outLocation[1]) {
                            continue
                        }
                        layout.updateParentBounds()
                    }
                }

    /**
     * Brings the in-memory cache into a usable state, then applies the update's transform under
     * the coordinator lock and returns the resulting value.
     */
    suspend fun <T> writeData(update: Message.Update<T>, impl: DataStoreImpl<T>): T {
                    val currentState = impl.inMemoryCache.currentState
                    when (currentState) {
                        is Data<*> -> {}
                        is ReadException<*>, is UnInitialized -> {
                            // Only a failure already seen by this update may be retried by reading again.
                            if (currentState !== update.lastState) {
                                // Throws the stored read failure when the cache state differs from
                                // the one this update last saw.
                                throw (currentState as ReadException<*>).readException
                            }
                            // Reached only when the update already saw this state; reading again
                            // either initializes the cache or propagates the failure.
                            impl.readAndInitOrPropagateAndThrowFailure()
                        }
                        is Final<*> -> throw currentState.finalException
                        is NoValueDataState<*> -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    }
                    // Holding the lock across read, transform and write keeps two writers from
                    // interleaving between reading the current value and writing the new one.
                    return impl.coordinator.lock {
                        // Re-reads inside the lock, with corruption handling, so the transform
                        // sees the latest stored value.
                        val current = impl.readDataOrHandleCorruption(true)
                        // The transform runs in the caller's coroutine context, not in the one
                        // this function was called on.
                        val newData = withContext(update.callerContext) { (update.transform)(current.value) }
                        // Skips the write when the transform returns an equal value; that value is
                        // still returned.
                        if (current.value != newData) {
                            impl.writeData(newData, true)
                        }
                        newData
                    }
                }

    suspend fun <T, R> transformData(transform: suspend (T) -> R, data: Data<T>): R =
            transform(data.value)

    suspend fun <T> handleUpdate(update: Message.Update<T>, impl: DataStoreImpl<T>) {
            impl.handleUpdate(update)
        }

    /** Consumes queued messages until the pending count drops to zero. */
    suspend fun <T> consumeMessages(actor: SimpleActor<T>) {
            // Requires a positive count on entry. Each pass receives one message and decrements
            // the count once, so a count of 3 runs three passes and stops at 0. Messages counted
            // while the loop runs extend it.
            val remainingMessages = actor.remainingMessages
            check(remainingMessages.get() > 0)
            do {
                // Checked before each receive, so a cancelled actor scope stops consuming by
                // throwing CancellationException.
                actor.scope.coroutineContext.ensureActive()
                (actor.consumeMessage)(actor.messageQueue.receive())
            } while (remainingMessages.decrementAndGet() != 0)
        }

    /**
     * onDone runs whether notifyInvalidation returns or throws, so the caller's completion step is
     * not skipped on failure.
     */
    suspend fun notifyInvalidation(tracker: TriggerBasedInvalidationTracker, onDone: () -> Unit) {
                    try {
                        tracker.notifyInvalidation()
                    } finally {
                        onDone.invoke()
                    }
                }

    suspend fun <R> usePooledConnection(block: suspend (PooledConnectionImpl) -> R, impl: PooledConnectionImpl): R =
            block(impl)

    suspend fun <T, R> useRefElement(block: suspend (T) -> R, ref: Ref.ObjectRef<T>): R =
            block(ref.element)

    suspend fun <R> usePassthroughConnection(block: suspend (PassthroughConnection) -> R, connection: PassthroughConnection): R =
            block(connection)

    /**
     * Obtains a connection with the false flag and runs block inside an IMMEDIATE transaction,
     * which in SQLite takes the write lock at BEGIN rather than at the first write.
     */
    suspend fun <R> useDatabase(database: RoomDatabase, block: suspend () -> R): R =
            database.useConnection(false) { transactor ->
                transactor.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) { block() }
            }

    suspend fun fetchImage(fetcher: NetworkFetcher, response: NetworkResponse): SourceFetchResult {
                // Fails with IllegalStateException when the response has no body.
                val body = response.body ?: error("body == null")
                val source = with(fetcher) { body.toImageSource() }
                // The MIME type is resolved from the URL together with the Content-Type header,
                // and the result is marked as coming from the network.
                val mimeType = fetcher.getMimeType(fetcher.url, response.headers["Content-Type"])
                return SourceFetchResult(source, mimeType, DataSource.NETWORK)
            }

    suspend fun fetchVisitorData(playerClientDirector: PlayerClientDirector, snapshot: SessionSnapshot): String =
            playerClientDirector.innerTube.fetchFreshVisitorData(snapshot, false)

    suspend fun initializeAndLaunch(app: App, scope: CoroutineScope) {
            app.initializeSettings()
            scope.launch(Dispatchers.IO) { }
            app.observeSettingsChanges()
        }

    /**
     * Sets showDialog to true when the stored version differs from LAST_SEEN_VERSION. A missing
     * key becomes an empty string through orEmpty, so a first run also sets it. This function
     * never sets the flag back to false.
     */
    suspend fun checkVersion(activity: MainActivity, showDialog: MutableState<Boolean>) {
            val lastSeen =
                activity.dataStore.data
                    .map { it[LastSeenVersionKey] }
                    .first()
            if (lastSeen.orEmpty() != LAST_SEEN_VERSION) {
                showDialog.value = true
            }
        }

    suspend fun runMigrations(activity: MainActivity) {
            // One snapshot is read up front, so both checks see the flags as they were before this
            // run's edits.
            val prefs = activity.dataStore.data.first()
            // Comparing with `!= true` treats a missing key like false, so each migration runs
            // until its flag is stored.
            if (prefs[SimpMusicMigrationDoneKey] != true) {
                activity.safeDataStoreEdit {
                    it[SimpMusicMigrationDoneKey] = true
                }
            }
            if (prefs[VideoThumbnailMigrationDoneKey] != true) {
                // The flag is written only after the repair returns; if the repair throws, the
                // flag stays unset and the repair runs again on the next call.
                activity.database.repairMissingVideoThumbnails()
                activity.safeDataStoreEdit {
                    it[VideoThumbnailMigrationDoneKey] = true
                }
            }
        }

    suspend fun handleFrame(gateway: DiscordGateway, text: String) {
                            try {
                                gateway.handleFrame(text)
                            } catch (t: Throwable) {
                                Timber.tag("DiscordSvc")
                                    .e(t, "onMessage: failed to handle text frame")
                            }
                        }

    suspend fun forwardEvents(client: ListenTogetherClient) {
            // Forwards each queued event to the events flow in the order received, ending when the
            // iterator reports no more.
            val iterator = client.eventQueue.iterator()
            while (iterator.hasNext()) {
                val event = iterator.next()
                client._events.emit(event)
            }
        }

    suspend fun saveDeviceName(context: Context, name: String) {
            context.safeDataStoreEdit {
                it[ListenTogetherDeviceNameKey] = name
            }
        }

    suspend fun downloadPlayback(util: DownloadUtil, mediaId: String): Result<*> {
            // The local song is looked up only for its explicit and uploaded flags; when no row
            // exists, both hints are null.
            val song: SongEntity? = util.database.songEntity(mediaId)
            val hints = ContentHints(explicit = song?.explicit, isUploaded = song?.isUploaded)
            return InnerTubeXPlayer.playerResponseForPlayback(
                mediaId,
                audioQuality = util.audioQuality,
                connectivityManager = util.connectivityManager,
                contentHints = hints,
            )
        }

    /**
     * Returns RESULT_ERROR_UNKNOWN both when no song matches and when the lookup throws, so
     * callers cannot tell the two cases apart.
     */
    suspend fun loadMediaItem(database: MusicDatabase, mediaId: String): LibraryResult<MediaItem> {
                return try {
                    val song = database.song(mediaId).first()
                    if (song != null) {
                        val mediaItem = song.toMediaMetadata().toMediaItem()
                        LibraryResult.ofItem(mediaItem, null)
                    } else {
                        LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN)
                }
            }

    suspend fun addCurrentSong(service: MusicService) {
            // Returns without action when nothing is playing.
            val song = service.currentSong.first() ?: return
            val targetId =
                service.dataStore.get(
                    AndroidAutoTargetPlaylistKey,
                    "auto",
                )
            // The default "auto" target likes the song instead of adding it to a playlist.
            if (targetId == "auto") {
                // Posted to the main looper so toggleLike runs on the main thread, after this
                // function has returned.
                Handler(Looper.getMainLooper()).post { service.toggleLike() }
                return
            } else {
                // An id with no matching playlist ends the call with nothing added.
                val playlist = service.database.playlist(targetId).first() ?: return
                val positionName = service.dataStore.get(
                    AddToPlaylistPositionKey,
                    "BEGINNING",
                )
                val position =
                    try {
                        // An unrecognized stored name falls back to BEGINNING instead of throwing
                        // out of the function.
                        AddToPlaylistPosition.valueOf(positionName)
                    } catch (e: IllegalArgumentException) {
                        AddToPlaylistPosition.BEGINNING
                    }
                // The song id is paired with null, and position.prepend decides whether it goes at
                // the start of the playlist.
                service.database
                    .addSongsToPlaylist(
                        playlist,
                        listOf(song.song.id to null),
                        position.prepend,
                    )
            }
        }

    suspend fun observeSettings(service: MusicService, ref: Ref.BooleanRef) {
            service.dataStore.data
                .map { it[AudioNormalizationKey] }
                .distinctUntilChanged()
                .collect {
                    // The ref marks whether the first value has been seen: the initial emission
                    // only sets it, so rechecks happen only on later changes. Example: values
                    // false, false, true reach here as false then true after duplicates are
                    // dropped, giving one recheck.
                    if (ref.element) {
                        service.maybeRecheckNormalization()
                    } else {
                        ref.element = true
                    }
                }
        }

    /** Pauses every player whenever the periodic licence check fails. */
    suspend fun licenseLoop(service: MusicService): Nothing {
                    // Runs until cancelled; each cycle waits 240000 ms (4 minutes) before
                    // checking, so the first check happens 4 minutes after start.
                    while (true) {
                        delay(240000L)
                        // Nonce generation runs on the IO dispatcher; verification then continues
                        // in the caller's context.
                        val token = withContext(Dispatchers.IO) { service.generateSessionNonce() }
                        if (!LicenseAccess.verify(service.applicationContext, token, false)) {
                            // Only playWhenReady is cleared, so the players keep their queues and
                            // positions, and nothing here resumes them when a later check passes.
                            service.player.playWhenReady = false
                            service.secondaryPlayer?.playWhenReady = false
                            service.fadingPlayer?.playWhenReady = false
                        }
                    }
                }

    suspend fun persistVolume(service: MusicService, state: PersistPlayerState) {
                    // Waits one second before restoring the saved volume.
                    delay(1000L)
                    service.playerVolume.value = state.volume
                    // Seeks only when the saved index is inside the current queue, e.g. index 5
                    // with 3 items skips the seek and leaves the position unchanged.
                    if (state.currentMediaItemIndex < service.player.mediaItemCount) {
                        service.player.seekTo(
                            state.currentMediaItemIndex,
                            state.currentPosition,
                        )
                    }
                }
}

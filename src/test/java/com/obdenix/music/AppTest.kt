/*
 * Robolectric tests run the real App, MainActivity, MusicService and network clients against the
 * app's DataStore, its Room database and a MockWebServer. Shared helpers read and edit settings,
 * insert and read songs, and poll with waitFor, which drains the main looper between checks.
 * startService keeps only one MusicService alive, so each start destroys the previous one, which
 * then saves its player state. Each test checks visible results: preference values, database rows,
 * player volume and play state, and the JSON sent over sockets.
 */
package com.obdenix.music

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.datastore.preferences.core.MutablePreferences
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSpec
import androidx.media3.session.MediaSession.ControllerInfo
import androidx.media3.session.SessionCommand
import com.obdenix.innertubex.InnerTube
import com.obdenix.music.constants.*
import com.obdenix.music.db.entities.*
import com.obdenix.music.discord.DiscordGateway
import com.obdenix.music.listentogether.ListenTogetherClient
import com.obdenix.music.playback.MusicService
import com.obdenix.music.utils.*
import java.io.File
import java.time.Duration
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import okhttp3.*
import okhttp3.mockwebserver.*
import okhttp3.mockwebserver.Dispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

val app get() = RuntimeEnvironment.getApplication() as App

/**
 * getDeclaredField sees only the object's own class, so an inherited field throws
 * NoSuchFieldException. Private access is switched off before reading.
 */
fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** The app's DataStoreImpl, under the preferences wrappers. */
val settingsImpl get() = generateSequence<Any>(app.settings) { if (it.javaClass.simpleName == "DataStoreImpl") null else it.field("delegate") }.last()

/** Settings collectors past their first value. */
fun settingsCollectors() = settingsImpl.field("collectorCounter") as Int

// DataStore can drop a write made while a collector reads its first value, so edits wait for App's collector.
fun edit(transform: (MutablePreferences) -> Unit) {
    // At least one collector must be past its first value, which is App's observer. MusicService
    // adds a second, which is why the normalization test waits for 2.
    waitFor { settingsCollectors() > 0 }
    // safeDataStoreEdit only logs an IOException, so a failed write does not throw here.
    runBlocking { app.safeDataStoreEdit { transform(it) } }
}

fun prefs() = runBlocking { app.dataStore.data.first() }

/**
 * The DAO inserts with REPLACE, so inserting an existing id overwrites that row.
 */
fun insert(vararg songs: SongEntity) = runBlocking { songs.forEach { app.database.insert(it) } }

/**
 * The !! fails the test when the id has no row.
 */
fun song(id: String) = runBlocking { app.database.songEntity(id)!! }

/**
 * Tries up to 1000 times, idling the main looper before each check and sleeping 10 ms after each
 * miss, which is about 10 s of real time. MainScope coroutines only make progress inside idle().
 */
fun waitFor(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met")
}

/**
 * Moves the looper's clock forward by the duration and runs the tasks that fall due, including
 * delays in MainScope coroutines.
 */
fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/**
 * Holds the one live service. startService and stopService keep no more than one created.
 */
private var running: ServiceController<MusicService>? = null

fun startService(vararg ids: String): MusicService {
    // Destroying the previous service runs its onDestroy, which writes persist_player_state; the
    // create below then reads it back.
    stopService()
    running = Robolectric.buildService(MusicService::class.java).create()
    // Each item has only an id and a matching URI, the same shape toMediaItem builds. Nothing is
    // prepared or played.
    return running!!.get().apply { player.setMediaItems(ids.map { MediaItem.Builder().setMediaId(it).setUri(it).build() }) }
}

fun stopService() {
    running?.destroy()
    running = null
}

/**
 * Returns once VideoThumbnailMigrationDoneKey is stored as true, so the activity's startup
 * coroutine has reached at least that point.
 */
fun launchMainActivity() = Robolectric.setupActivity(MainActivity::class.java)
    .also { waitFor { prefs()[VideoThumbnailMigrationDoneKey] == true } }

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun appKeepsTheCoilCacheSize() {
        // Two edits in a row show that the cached size follows each new value, not just the first:
        // 64, then 128.
        edit { it[CoilMaxSizeMbKey] = 64 }
        waitFor { app.cachedCoilCacheSize == 64 }
        edit { it[CoilMaxSizeMbKey] = 128 }
        waitFor { app.cachedCoilCacheSize == 128 }
    }

    @Test
    fun mainActivityShowsWhatsNewUntilSeenAndMigrates() {
        // Neither row has a thumbnail, so the checks below can tell the video row's derived URL
        // from the plain song's untouched null.
        insert(SongEntity("v1", "Video", isVideo = true), SongEntity("s1", "Song"))
        // The flag is true on a store that has no LastSeenVersionKey.
        assertTrue(launchMainActivity().showWhatsNew.value)
        assertEquals(true, prefs()[SimpMusicMigrationDoneKey])
        assertEquals("https://i.ytimg.com/vi/v1/hqdefault.jpg", song("v1").thumbnailUrl)
        assertNull(song("s1").thumbnailUrl)
        // Storing 13.7.0 as the last seen version keeps the flag false on the next launch.
        edit { it[LastSeenVersionKey] = "13.7.0" }
        assertFalse(launchMainActivity().showWhatsNew.value)
    }
}

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    @After
    fun stop() = stopService()

    @Test
    fun androidAutoGetsItemsAndAddsTheCurrentSong() {
        insert(SongEntity("s0", "Zero"), SongEntity("s1", "One"))
        val list = PlaylistEntity("p", "List")
        // Playlist p starts with s0 at position 0, appended to an empty list.
        runBlocking { app.database.run { insert(list); addSongsToPlaylist(Playlist(list), listOf("s0" to null), false) } }
        val service = startService("s1")
        val auto = ControllerInfo.createTestOnlyControllerInfo("auto", 0, 0, 0, 0, false, Bundle.EMPTY)
        // The future runs on the service's main scope, so waitFor has to idle the looper until it
        // is done before get() is called.
        fun item(id: String) = service.sessionCallback.onGetItem(service.mediaSession, auto, id).also { waitFor(it::isDone) }.get()
        assertEquals("One", item("s1").value!!.mediaMetadata.title)
        // An unknown id still completes, with result code -1 rather than an exception.
        assertEquals(-1, item("x").resultCode)
        fun add() = waitFor(service.sessionCallback.onCustomCommand(service.mediaSession, auto, SessionCommand("ADD", Bundle.EMPTY), Bundle.EMPTY)::isDone)
        // Reads the join table directly, ordered by position, to see the order addSongsToPlaylist
        // produced.
        fun playlist() = app.database.delegate.openHelper.readableDatabase.query("SELECT songId FROM playlist_song_map ORDER BY position")
            .use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        // With no target playlist set, the add command ends with the current song liked.
        add()
        waitFor { song("s1").liked }
        // A target playlist with END appends s1 after s0.
        edit { it[AndroidAutoTargetPlaylistKey] = "p"; it[AddToPlaylistPositionKey] = "END" }
        add()
        assertEquals(listOf("s0", "s1"), playlist())
        // An unrecognised position value still adds s1, this time at the front.
        edit { it[AddToPlaylistPositionKey] = "SIDEWAYS" }
        add()
        assertEquals(listOf("s1", "s0", "s1"), playlist())
    }

    @Test
    fun normalizationChangeRechecksTheVolume() {
        insert(SongEntity("s1", "Loud", loudnessDb = 6.0))
        val service = startService("s1")
        // Waits for both App's and MusicService's collectors, so the edit is not dropped.
        waitFor { settingsCollectors() == 2 }
        edit { it[AudioNormalizationKey] = true }
        waitFor { Math.abs(service.player.volume - 0.501f) < 0.001f }
    }

    @Test
    fun failedLicenceCheckPausesAfterFourMinutes() {
        // A service with no items. Four simulated minutes of play end with playWhenReady turned
        // off.
        val service = startService()
        service.player.playWhenReady = true
        idleFor(Duration.ofMinutes(4))
        waitFor { !service.player.playWhenReady }
    }

    @Test
    fun savedStateIsRestoredOneSecondAfterStart() {
        // Starts a service over six items at the given index with position 3000 and volume 0.5.
        // Restarting it saves that state, and the new two-item service idles one second before its
        // values are read.
        fun restart(index: Int): MusicService {
            startService("a", "b", "c", "d", "e", "f").run { player.seekTo(index, 3000); playerVolume.value = 0.5f }
            return startService("a", "b").also { idleFor(Duration.ofSeconds(1)) }
        }
        // Index 1 is restored with its volume and position. Saved index 5 is past the two items,
        // so the player stays at 0.
        restart(1).run { assertEquals(listOf(0.5f, 1, 3000L), listOf(player.volume, player.currentMediaItemIndex, player.currentPosition)) }
        assertEquals(0, restart(5).player.currentMediaItemIndex)
    }
}

/** A MockWebServer on this machine serves YouTube, the Discord gateway and the Listen Together server. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * received collects the frames the mock sockets receive and the /player request bodies. next
     * waits up to 5 s and fails through !! if nothing arrives.
     */
    private val server = MockWebServer()
    private val url = server.url("/").toString()
    private val received = LinkedBlockingQueue<String>()

    private fun next() = JSONObject(received.poll(5, SECONDS)!!)

    /**
     * Opens a source for the id alone, so the resolver takes the URI string as the media id.
     * Returns the resolved URL's path, such as /50.
     */
    private fun download(id: String) = app.downloadUtil.dataSourceFactory.createDataSource()
        .run { open(DataSpec(Uri.parse(id))); uri!!.path.also { close() } }

    /**
     * Queues one WebSocket upgrade that sends the given frames on open and records what the client
     * sends.
     */
    private fun socket(vararg frames: String) = server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = frames.forEach { webSocket.send(it) }

        override fun onMessage(webSocket: WebSocket, text: String) { received += text }
    }))

    @Test
    fun downloadsResolveToTheChosenAudioFormat() {
        InnerTubeXPlayer.innerTube = InnerTube(url)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                when (request.path) {
                    "/visitor_id" -> """{"responseContext":{"visitorData":"V1"}}"""
                    "/player" -> request.body.readUtf8().let {
                        received += it
                        // Two audio formats at bitrates 128 and 50 and one video at 900. Each URL
                        // ends in its bitrate, so the resolved path shows which format was picked.
                        val formats = listOf("audio" to 128, "audio" to 50, "video" to 900)
                            .joinToString { (type, rate) -> """{"mimeType":"$type/mp4","bitrate":$rate,"url":"$url$rate"}""" }
                        """{"playabilityStatus":{"status":"OK"},"streamingData":{"adaptiveFormats":[$formats]}}"""
                    }
                    else -> "audio"
                },
            )
        }
        // s1 is explicit, so its hints carry explicit true. The first request also carries visitor
        // data V1, fetched from /visitor_id.
        insert(SongEntity("s1", "One", explicit = true))
        assertEquals("/50", download("s1"))
        next().run {
            assertEquals("V1", getJSONObject("context").getJSONObject("client").getString("visitorData"))
            assertEquals("""{"explicit":true,"isUploaded":false}""", getJSONObject("contentHints").toString())
        }
        // HIGH picks 128. An id with no song row sends empty contentHints.
        edit { it[AudioQualityKey] = "HIGH" }
        assertEquals("/128", download("unknown"))
        assertEquals("{}", next().getJSONObject("contentHints").toString())
    }

    @Test
    fun discordGatewayIdentifiesSkipsBadFramesAndKeepsTheHeartbeat() {
        // The frames are HELLO with a 100 ms interval, a frame that is not JSON, and a READY
        // dispatch with sequence 7.
        socket("""{"op":10,"d":{"heartbeat_interval":100}}""", "not json", """{"op":0,"s":7,"t":"READY","d":{"session_id":"abc"}}""")
        val gateway = DiscordGateway("t0ken", url)
        assertEquals("t0ken", next().getJSONObject("d").getString("token"))
        // A heartbeat carrying 7 shows that the bad frame did not stop the frames after it.
        assertEquals(7, next().getInt("d"))
        assertEquals("abc", gateway.sessionId)
    }

    @Test
    fun listenTogetherJoinsWithTheSavedNameAndForwardsEvents() {
        // The name is saved before connecting, so the join message carries Kitchen instead of
        // Build.MODEL.
        runBlocking { AppOnCreate1().saveDeviceName(app, "Kitchen") }
        socket("""{"type":"play","payload":{"id":"s1"}}""", """{"type":"pause","payload":"x"}""")
        val client = ListenTogetherClient(app, url)
        val events = runBlocking {
            // Starting UNDISPATCHED subscribes to events before connect opens the socket. Events
            // emitted with no subscriber would be lost.
            val events = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5000) { client.events.take(2).toList() } }
            client.connect()
            events.await()
        }
        assertEquals("Kitchen", next().getString("payload"))
        assertEquals(listOf("play", "pause"), events.map { it.type })
    }
}

/** The app's start: runs it under Robolectric on the settings and songs of the file -Dstart names. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // coilMaxSizeMb, videoSongs and volume must be present in the properties file, or their
        // conversion throws.
        val input = Properties().apply { File(System.getProperty("start")).reader().use(::load) }
        edit {
            it[CoilMaxSizeMbKey] = input.getProperty("coilMaxSizeMb").toInt()
            it[LastSeenVersionKey] = input.getProperty("lastSeenVersion")
        }
        input.getProperty("videoSongs").split(",").forEach { insert(SongEntity(it, it, isVideo = true)) }
        val dialog = launchMainActivity().showWhatsNew.value
        println("App: Coil cache ${app.cachedCoilCacheSize} MB. MainActivity: what's-new dialog $dialog, settings ${prefs()}")
        // The first service only sets the volume. Starting the second destroys the first, which
        // saves that volume for the second to restore within a second.
        startService().playerVolume.value = input.getProperty("volume").toFloat()
        val player = startService().player
        player.playWhenReady = true
        idleFor(Duration.ofSeconds(1))
        println("MusicService: restored volume ${player.volume}")
        // Four more simulated minutes let the refused licence check pause playback.
        idleFor(Duration.ofMinutes(4))
        waitFor { !player.playWhenReady }
        println("MusicService: paused by the refused licence check after 4 minutes")
    }
}

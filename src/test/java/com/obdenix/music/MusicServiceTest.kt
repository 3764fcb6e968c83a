package com.obdenix.music

import android.os.Bundle
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession.ControllerInfo
import com.obdenix.music.constants.*
import com.obdenix.music.db.entities.*
import com.obdenix.music.playback.MusicService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    private val auto = ControllerInfo.createTestOnlyControllerInfo("auto", 0, 0, 0, 0, false, Bundle.EMPTY)

    private fun items(vararg ids: String) = ids.map { MediaItem.Builder().setMediaId(it).setUri(it).build() }

    private val started = mutableListOf<ServiceController<MusicService>>()

    private fun start(vararg ids: String) =
        Robolectric.buildService(MusicService::class.java).create().also(started::add).get()
            .apply { player.setMediaItems(items(*ids)) }

    @After
    fun stop() {
        started.forEach { it.destroy() }
        started.clear()
    }

    private fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun androidAutoGetsStoredItemsOnly() {
        insert(SongEntity("s1", "One"))
        val service = start()
        val item = service.sessionCallback.onGetItem(service.mediaSession, auto, "s1").also { waitFor(it::isDone) }
        assertEquals("One", item.get().value!!.mediaMetadata.title)
        val missing = service.sessionCallback.onGetItem(service.mediaSession, auto, "x").also { waitFor(it::isDone) }
        assertEquals(-1, missing.get().resultCode)
    }

    @Test
    fun addCurrentSongLikesItOrAddsItToThePlaylist() {
        insert(SongEntity("s0", "Zero"), SongEntity("s1", "One"))
        val list = PlaylistEntity("p", "List")
        runBlocking { app.database.insert(list) }
        runBlocking { app.database.addSongsToPlaylist(Playlist(list), listOf("s0" to null), false) }
        val service = start("s1")
        fun add() = waitFor(service.sessionCallback.onCustomCommand(service.mediaSession, auto, MusicService.addToPlaylist, Bundle.EMPTY)::isDone)
        fun playlist() = app.database.delegate.openHelper.readableDatabase.query("SELECT songId FROM playlist_song_map ORDER BY position")
            .use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        add()
        waitFor { song("s1").liked }
        edit { it[AndroidAutoTargetPlaylistKey] = "p"; it[AddToPlaylistPositionKey] = "END" }
        add()
        assertEquals(listOf("s0", "s1"), playlist())
        edit { it[AddToPlaylistPositionKey] = "SIDEWAYS" }
        add()
        assertEquals(listOf("s1", "s0", "s1"), playlist())
    }

    @Test
    fun onlyALaterNormalizationChangeRechecksTheVolume() {
        insert(SongEntity("s1", "Loud", loudnessDb = 6.0))
        edit { it[AudioNormalizationKey] = true }
        val service = start("s1")
        repeat(30) { idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        assertEquals(1f, service.player.volume)
        service.player.volume = 0.2f
        edit { it[AudioNormalizationKey] = false }
        waitFor { service.player.volume == 1f }
        edit { it[AudioNormalizationKey] = true }
        waitFor { Math.abs(service.player.volume - 0.501f) < 0.001f }
    }

    @Test
    fun failedLicenceCheckPausesAfterFourMinutes() {
        val service = start()
        service.player.playWhenReady = true
        idleFor(Duration.ofMinutes(4))
        waitFor { !service.player.playWhenReady }
    }

    @Test
    fun savedStateIsRestoredOneSecondAfterStart() {
        fun restart(index: Int): MusicService {
            stop()
            start("a", "b", "c", "d", "e", "f").run { player.seekTo(index, 3000); playerVolume.value = 0.5f }
            stop()
            return start("a", "b").also { idleFor(Duration.ofSeconds(1)) }
        }
        restart(1).run {
            assertEquals(0.5f, player.volume)
            assertEquals(1, player.currentMediaItemIndex)
            assertEquals(3000, player.currentPosition)
        }
        assertEquals(0, restart(5).player.currentMediaItemIndex)
    }
}

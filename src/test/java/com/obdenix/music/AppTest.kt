package com.obdenix.music

import com.obdenix.music.constants.*
import com.obdenix.music.db.entities.SongEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private fun launch(): MainActivity {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        waitFor { prefs()[VideoThumbnailMigrationDoneKey] == true }
        return activity
    }

    @Test
    fun appKeepsTheCoilCacheSize() {
        edit { it[CoilMaxSizeMbKey] = 64 }
        waitFor { app.cachedCoilCacheSize == 64 }
        edit { it[CoilMaxSizeMbKey] = 128 }
        waitFor { app.cachedCoilCacheSize == 128 }
    }

    @Test
    fun firstLaunchShowsWhatsNewAndMigrates() {
        insert(SongEntity("v1", "Video", isVideo = true), SongEntity("s1", "Song"))
        assertEquals(true, launch().showWhatsNew.value)
        assertEquals(true, prefs()[SimpMusicMigrationDoneKey])
        assertEquals("https://i.ytimg.com/vi/v1/hqdefault.jpg", song("v1").thumbnailUrl)
        assertNull(song("s1").thumbnailUrl)
    }

    @Test
    fun seenVersionShowsNoDialog() {
        edit { it[LastSeenVersionKey] = "13.7.0" }
        assertEquals(false, launch().showWhatsNew.value)
    }

    @Test
    fun failedRepairLeavesItsFlagUnset() {
        app.database.delegate.openHelper.writableDatabase.execSQL("DROP TABLE song")
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        assertThrows(Exception::class.java) { runBlocking { AppOnCreate1().runMigrations(activity) } }
        assertEquals(true, prefs()[SimpMusicMigrationDoneKey])
        assertNull(prefs()[VideoThumbnailMigrationDoneKey])
    }
}

package com.obdenix.music

import android.os.Looper
import androidx.datastore.preferences.core.MutablePreferences
import com.obdenix.music.db.entities.SongEntity
import com.obdenix.music.utils.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication() as App

fun edit(transform: (MutablePreferences) -> Unit) = runBlocking { app.safeDataStoreEdit { transform(it) } }

fun prefs() = runBlocking { app.dataStore.data.first() }

fun insert(vararg songs: SongEntity) = runBlocking { songs.forEach { app.database.insert(it) } }

fun song(id: String) = runBlocking { app.database.songEntity(id)!! }

/** Runs the main looper until background work meets the condition, for up to 10 s. */
fun waitFor(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met")
}

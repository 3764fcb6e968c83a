/*
 * Tests three AppOnCreate1 helpers against real library objects, with suppressions that allow
 * calls to library-internal API such as DataStoreImpl and Message.Update. joinRecomposer must
 * clear a view's compositionContext only while that context is still the recomposer it joined.
 * handleUpdate must write through the App's own DataStoreImpl. useDatabase must roll back a block
 * that throws, so only the second insert is kept.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.obdenix.music

import android.view.View
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.compositionContext
import androidx.datastore.core.*
import androidx.datastore.preferences.core.Preferences
import com.obdenix.music.constants.CoilMaxSizeMbKey
import com.obdenix.music.db.entities.SongEntity
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryBodiesTest {
    @Test
    fun joinRecomposerClearsOnlyItsOwnContext() {
        val views = List(2) { View(app) }
        // Unconfined dispatchers run each launched join straight away, up to its first suspension.
        runBlocking(Dispatchers.Unconfined) {
            for (view in views) {
                val recomposer = Recomposer(Dispatchers.Unconfined)
                view.compositionContext = recomposer
                launch { AppOnCreate1().joinRecomposer(recomposer, view) }
                // The second view's context is replaced before its recomposer is cancelled, so
                // that view must keep the new context.
                if (view == views[1]) view.compositionContext = Recomposer(Dispatchers.Unconfined)
                recomposer.cancel()
            }
        }
        assertEquals(listOf(false, true), views.map { it.compositionContext != null })
    }

    @Test
    fun handleUpdateWritesToTheAppsDataStore() {
        val impl = settingsImpl as DataStoreImpl<Preferences>
        fun update(transform: (Preferences) -> Preferences) = runBlocking {
            AppOnCreate1().handleUpdate(Message.Update({ transform(it) }, CompletableDeferred(), null, coroutineContext), impl)
        }
        update { it.toMutablePreferences().apply { set(CoilMaxSizeMbKey, 9) } }
        assertEquals(9, prefs()[CoilMaxSizeMbKey])
    }

    @Test
    fun useDatabaseRollsBackOnFailure() {
        val db = app.database
        // runCatching absorbs the error, so the test goes on to check that A was rolled back.
        runCatching { runBlocking { AppOnCreate1().useDatabase(db.delegate) { db.insert(SongEntity("a", "A")); error("boom") } } }
        runBlocking { AppOnCreate1().useDatabase(db.delegate) { db.insert(SongEntity("b", "B")) } }
        assertEquals(listOf(null, "B"), runBlocking { listOf(db.songEntity("a"), db.songEntity("b")).map { it?.title } })
    }
}

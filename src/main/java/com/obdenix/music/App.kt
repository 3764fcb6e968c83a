/*
 * Builds the settings DataStore, the Room database and a DownloadUtil that shares that database,
 * each lazily and only once on first use. onCreate hands the App and an IO scope under a
 * SupervisorJob to AppOnCreate1().initializeAndLaunch.
 */
package com.obdenix.music

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.obdenix.music.constants.CoilMaxSizeMbKey
import com.obdenix.music.db.MusicDatabase
import com.obdenix.music.playback.DownloadUtil
import com.obdenix.music.utils.dataStore
import java.io.File
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class App : Application() {
    val settings by lazy {
        PreferenceDataStoreFactory.create { File(filesDir, "datastore/settings.preferences_pb") }
    }
    val database by lazy { MusicDatabase.create(this) }
    val downloadUtil by lazy { DownloadUtil(this, database) }
    var cachedCoilCacheSize: Int? = null

    override fun onCreate() {
        super.onCreate()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch { AppOnCreate1().initializeAndLaunch(this@App, scope) }
    }

    suspend fun initializeSettings() {
        AppOnCreate1().cachedCoilCacheSize(this)
    }

    suspend fun observeSettingsChanges() {
        // Suspends for as long as settings keep emitting. distinctUntilChanged ignores edits to
        // other keys, and removing the key stores null.
        dataStore.data
            .map { it[CoilMaxSizeMbKey] }
            .distinctUntilChanged()
            .collect { cachedCoilCacheSize = it }
    }
}

/*
 * Every Context reaches the App's one settings DataStore. get reads a single value from the
 * current snapshot and uses the default when the key is missing. safeDataStoreEdit logs an
 * IOException from an edit and swallows it.
 */
package com.obdenix.music.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.*
import com.obdenix.music.App
import java.io.IOException
import kotlinx.coroutines.flow.first
import timber.log.Timber

val Context.dataStore: DataStore<Preferences>
    get() = (applicationContext as App).settings

suspend fun <T> DataStore<Preferences>.get(key: Preferences.Key<T>, defaultValue: T): T =
    data.first()[key] ?: defaultValue

suspend fun Context.safeDataStoreEdit(transform: suspend (MutablePreferences) -> Unit) {
    try {
        dataStore.edit(transform)
    } catch (e: IOException) {
        Timber.e(e, "Failed to edit settings")
    }
}

/*
 * Declares the DataStore preference keys the app reads and writes, and two enums that are matched
 * against stored values.
 */
package com.obdenix.music.constants

import androidx.datastore.preferences.core.*

val CoilMaxSizeMbKey = intPreferencesKey("coilMaxSizeMb")
val LastSeenVersionKey = stringPreferencesKey("lastSeenVersion")
val SimpMusicMigrationDoneKey = booleanPreferencesKey("simpMusicMigrationDone")
val VideoThumbnailMigrationDoneKey = booleanPreferencesKey("videoThumbnailMigrationDone")
val AudioNormalizationKey = booleanPreferencesKey("audioNormalization")
val ListenTogetherDeviceNameKey = stringPreferencesKey("listenTogetherDeviceName")
val AndroidAutoTargetPlaylistKey = stringPreferencesKey("androidAutoTargetPlaylist")
val AddToPlaylistPositionKey = stringPreferencesKey("addToPlaylistPosition")
val AudioQualityKey = stringPreferencesKey("audioQuality")

/**
 * prepend is true only for BEGINNING.
 */
enum class AddToPlaylistPosition(val prepend: Boolean) { BEGINNING(true), END(false) }

/**
 * DownloadUtil turns the stored AudioQualityKey string into a value through valueOf, so the string
 * must match one of these names exactly. A missing key counts as AUTO.
 */
enum class AudioQuality { AUTO, HIGH, LOW }

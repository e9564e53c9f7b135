/*
 * Reads and writes four app settings in the settings preferences store: the owner uid, the
 * playlist URL, the last channel id and a flag for reopening the last channel. Each getter
 * suspends, takes the store's current snapshot with first() and returns null for an unset string.
 * Each setter suspends until its edit is written.
 */
package com.eltavex.tv.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** The app's preferences file, read and written by [Prefs]. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class Prefs(private val context: Context) {

    private val playlistUrlKey = stringPreferencesKey("playlist_url")
    private val lastChannelKey = stringPreferencesKey("last_channel")
    private val openLastKey = booleanPreferencesKey("open_last_channel")
    private val ownerKey = stringPreferencesKey("owner_uid")

    suspend fun ownerUid(): String? = context.dataStore.data.first()[ownerKey]
    suspend fun setOwnerUid(uid: String?) = context.dataStore.edit {
        // Passing null deletes the key, so a later ownerUid() returns null instead of the old uid.
        if (uid == null) it.remove(ownerKey) else it[ownerKey] = uid
    }

    suspend fun playlistUrl(): String? = context.dataStore.data.first()[playlistUrlKey]
    suspend fun setPlaylistUrl(url: String) = context.dataStore.edit { it[playlistUrlKey] = url }

    suspend fun lastChannel(): String? = context.dataStore.data.first()[lastChannelKey]
    suspend fun setLastChannel(id: String) = context.dataStore.edit { it[lastChannelKey] = id }

    // An unset key reads as true, so reopening stays on until false is stored.
    suspend fun openLastChannel(): Boolean = context.dataStore.data.first()[openLastKey] != false
    suspend fun setOpenLastChannel(v: Boolean) = context.dataStore.edit { it[openLastKey] = v }
}

/*
 * A suspend action that reloads the saved playlist, if any URL is stored, ignoring its failure,
 * and then reloads the guide.
 */
package com.eltavex.tv.ui

import com.eltavex.tv.data.Repository
import kotlinx.coroutines.CoroutineScope

internal class RefreshChannelsAndGuide(
    private val repo: Repository
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Re-fetch the playlist (failures ignored), then the guide.
        repo.prefs.playlistUrl()?.let { runCatching { repo.loadPlaylist(it) } }
        // This line runs even when the playlist load threw, because runCatching keeps the
        // exception from propagating.
        repo.loadGuide(true)
    }
}

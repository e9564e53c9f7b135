/*
 * Asks the app's account for the playlist URL of the given owner when invoked; the scope argument
 * goes unused.
 */
package com.eltavex.tv

import kotlinx.coroutines.CoroutineScope

/** The account playlist URL for [owner]. */
internal class AccountPlaylistUrl(
    private val app: App,
    private val owner: String,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? =
        app.account.playlistUrl(owner)
}

/*
 * A suspend action that stores false as the open-last-channel preference; the scope is unused.
 */
package com.eltavex.tv.ui

import com.eltavex.tv.data.Repository
import kotlinx.coroutines.CoroutineScope

internal class SaveStartOnHome(
    private val repo: Repository
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        repo.prefs.setOpenLastChannel(false)
    }
}

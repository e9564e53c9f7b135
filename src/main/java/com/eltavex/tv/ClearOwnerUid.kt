/*
 * When invoked, sets the owner uid in the repository's preferences to null; the coroutine scope is
 * not used.
 */
package com.eltavex.tv

import com.eltavex.tv.data.Repository
import kotlinx.coroutines.CoroutineScope

/** Clears the stored owner uid. */
internal class ClearOwnerUid(
    private val repo: Repository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.prefs.setOwnerUid(null)
    }
}

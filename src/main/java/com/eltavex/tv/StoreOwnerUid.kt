/*
 * When invoked, writes the owner given at construction into the preferences as the owner uid; the
 * scope is unused.
 */
package com.eltavex.tv

import com.eltavex.tv.data.Repository
import kotlinx.coroutines.CoroutineScope

/** Stores [owner] as the owner uid. */
internal class StoreOwnerUid(
    private val repo: Repository,
    private val owner: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.prefs.setOwnerUid(owner)
    }
}

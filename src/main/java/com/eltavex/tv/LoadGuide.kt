/*
 * When invoked, runs the repository's guide load with its default non-forced setting; the scope is
 * unused.
 */
package com.eltavex.tv

import com.eltavex.tv.data.Repository
import kotlinx.coroutines.CoroutineScope

/** Loads the guide through the repository. */
internal class LoadGuide(
    private val repo: Repository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.loadGuide()
    }
}

package com.eltavex.tv

import com.eltavex.tv.data.Repository
import kotlinx.coroutines.CoroutineScope

/** Loads the guide through the repository. */
internal class MainActivityAppRootLoadClosure1x1(
    private val repo: Repository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.loadGuide()
    }
}

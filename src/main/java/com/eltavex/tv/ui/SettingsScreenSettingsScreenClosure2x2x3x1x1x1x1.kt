package com.eltavex.tv.ui

import com.eltavex.tv.data.Repository
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenSettingsScreenClosure2x2x3x1x1x1x1(
    private val repo: Repository
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        repo.prefs.setOpenLastChannel(true)
    }
}

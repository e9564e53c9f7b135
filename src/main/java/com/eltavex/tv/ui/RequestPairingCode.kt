package com.eltavex.tv.ui

import com.eltavex.tv.data.Account
import kotlinx.coroutines.CoroutineScope

// Requests a new pairing code from the account.
internal class RequestPairingCode(
    private val account: Account,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = account.createPairing()
}

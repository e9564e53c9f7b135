package com.eltavex.tv.ui

import com.eltavex.tv.data.Account
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineScope

// Waits for the first value emitted for the given pairing code.
internal class AwaitPairingOwner(
    private val account: Account,
    private val code: String,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String =
        account.watchPairing(code).first()
}

/*
 * Sends the pairing code currently held in Compose state to the repository.
 */
package com.alnevex.sync.ui

import androidx.compose.runtime.MutableState
import com.alnevex.sync.data.SyncRepository
import kotlinx.coroutines.CoroutineScope

internal class PairingSubmitter(private val repo: SyncRepository, private val codeState: MutableState<String>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The state is read when invoked rather than at construction, so the most recent code is
        // sent.
        repo.submitPairingCode(codeState.value)
    }
}

/*
 * Turns a failed pairing result into an error message held in Compose state.
 */
package com.alnevex.sync.ui

import androidx.compose.runtime.MutableState
import com.alnevex.sync.data.SyncRepository

internal class PairingResultHandler(private val errorState: MutableState<String?>) {
    suspend operator fun invoke(result: SyncRepository.PairResult) {
        if (result is SyncRepository.PairResult.Failed) {
            // A null reason falls back to a fixed message, and results that are not failures leave
            // the error state untouched.
            errorState.value = result.reason ?: "Pairing failed"
        }
    }
}

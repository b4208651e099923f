/*
 * Publishes each emitted text into a Compose state holder.
 */
package com.alnevex.sync.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class LastIncomingCollector(private val lastIncomingState: MutableState<String?>) : FlowCollector<String> {
    override suspend fun emit(text: String) {
        // Only the latest text is kept, because each emission overwrites the previous value.
        lastIncomingState.value = text
    }
}

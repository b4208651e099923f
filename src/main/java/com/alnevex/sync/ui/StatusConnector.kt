/*
 * Asks the repository to connect to each emitted discovered entry's host and port.
 */
package com.alnevex.sync.ui

import com.alnevex.sync.data.SyncRepository
import com.alnevex.sync.net.DiscoveredMac
import kotlinx.coroutines.flow.FlowCollector

internal class StatusConnector(private val repo: SyncRepository) : FlowCollector<DiscoveredMac> {
    override suspend fun emit(mac: DiscoveredMac) {
        // Each emission makes its own connect call, with no deduplication here, unlike the
        // discovery list.
        repo.connect(mac.host, mac.port)
    }
}

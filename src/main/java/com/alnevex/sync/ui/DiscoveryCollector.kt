/*
 * Collects discovered entries into a Compose snapshot list, keeping one entry per host and port.
 */
package com.alnevex.sync.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alnevex.sync.net.DiscoveredMac
import kotlinx.coroutines.flow.FlowCollector

internal class DiscoveryCollector(private val macs: SnapshotStateList<DiscoveredMac>) : FlowCollector<DiscoveredMac> {
    override suspend fun emit(mac: DiscoveredMac) {
        // An entry whose host and port already appear is dropped, even if its other fields differ,
        // so a repeat emission leaves the list unchanged.
        if (macs.none { it.host == mac.host && it.port == mac.port }) macs.add(mac)
    }
}

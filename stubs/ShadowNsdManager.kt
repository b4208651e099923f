// Stand-in for Android's network service discovery (NsdManager), which Robolectric cannot do: a
// Robolectric shadow that finds the stand-in Mac (stubs/MacStandIn.java) at each host:port that
// the setting alnevex.macs names (comma-separated; a name given twice is announced twice).
package stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(NsdManager::class)
class ShadowNsdManager {
    @Implementation
    fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        listener.onDiscoveryStarted(serviceType)
        System.getProperty("alnevex.macs").orEmpty().split(',').filter { it.isNotBlank() }.forEach { entry ->
            listener.onServiceFound(NsdServiceInfo().apply {
                serviceName = "Mac stand-in"
                this.serviceType = serviceType
                host = InetAddress.getByName(entry.trim().substringBeforeLast(':'))
                port = entry.substringAfterLast(':').toInt()
            })
        }
    }

    @Implementation
    fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) = Unit

    /** The services found above already carry their host and port. */
    @Implementation
    fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        listener.onServiceResolved(serviceInfo)
    }
}

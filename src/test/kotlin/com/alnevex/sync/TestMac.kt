package com.alnevex.sync

import com.alnevex.sync.net.ProtocolClient.State
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.MacStandIn

val loopback: InetAddress = InetAddress.getLoopbackAddress()

/** The stand-in Mac on a free port, announced by the discovery stand-in [announcements] times. */
fun startMac(announcements: Int = 1): MacStandIn = MacStandIn(0, "246810").also { mac ->
    System.setProperty("alnevex.macs", List(announcements) { "${loopback.hostAddress}:${mac.port()}" }.joinToString(","))
}

fun <T> StateFlow<T>.await(value: T): T = runBlocking { withTimeout(15_000) { first { it == value } } }

/** Pairs the app's repository with the Mac, as the screen does. */
fun pair(mac: MacStandIn) {
    val repo = androidx.test.core.app.ApplicationProvider.getApplicationContext<AlnevexApp>().repo
    repo.connect(loopback, mac.port())
    repo.state.await(State.AWAITING_PAIRING_CODE)
    repo.submitPairingCode(mac.code)
    repo.state.await(State.AUTHENTICATED)
}

/** The next clip of the given kind that the Mac received (pings skipped), as JSON, or null. */
fun MacStandIn.next(kind: String, seconds: Long = 5): String? {
    while (true) {
        val json = received.poll(seconds, TimeUnit.SECONDS) ?: return null
        if (json.contains("\"kind\":\"$kind\"")) return json
    }
}

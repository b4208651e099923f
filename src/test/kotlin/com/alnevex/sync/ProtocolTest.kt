package com.alnevex.sync

import androidx.test.core.app.ApplicationProvider
import com.alnevex.sync.data.SyncStorage
import com.alnevex.sync.net.ProtocolClient
import com.alnevex.sync.net.ProtocolClient.State
import java.io.DataInputStream
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private val app = ApplicationProvider.getApplicationContext<AlnevexApp>()
    private val mac = startMac()
    private val state = MutableStateFlow(State.DISCONNECTED)
    private val pairFailures = LinkedBlockingQueue<String>()
    private val incoming = LinkedBlockingQueue<String>()
    private val client = ProtocolClient(SyncStorage(app), object : ProtocolClient.Listener {
        override fun onState(state: State) { this@ProtocolTest.state.value = state }
        override fun onIncomingText(text: String) { incoming.add(text) }
        override fun onIncomingImage(base64: String) = Unit
        override fun onPairFailed(reason: String?) { pairFailures.add(reason.toString()) }
        override fun onError(throwable: Throwable) = Unit
    })

    @After fun tearDown() { client.close(); app.repository.disconnect(); mac.close() }

    private fun pairClient(typingMillis: Long = 0) {
        client.connect(loopback, mac.port())
        state.await(State.AWAITING_PAIRING_CODE)
        Thread.sleep(typingMillis)
        client.submitPairingCode(mac.code)
        state.await(State.AUTHENTICATED)
    }

    @Test
    fun sendImageArrivesAtTheMacDecrypted() {
        pairClient()
        val image = Base64.getEncoder().encodeToString(ByteArray(3000) { it.toByte() })
        client.sendImage(image)
        assertEquals("""{"kind":"image","imageBase64":"$image"}""", mac.next("image"))
    }

    @Test
    fun aCodeTypedAfterTheReadTimeoutStillPairs() = pairClient(typingMillis = 26_000)

    @Test
    fun heartbeatReachesTheMacAndADeadLinkEndsDisconnected() {
        pairClient()
        assertNotNull(mac.next("ping", seconds = 15))
        mac.close()
        state.await(State.DISCONNECTED)
    }

    @Test
    fun repositoryEchoRules() {
        val repo = app.repository
        repo.sendText("held until authenticated")
        pair(mac)
        assertEquals("""{"kind":"text","text":"held until authenticated"}""", mac.next("text"))

        mac.send("from the Mac")
        while (repo.lastInternalClipboardWriteAt == 0L) Thread.sleep(5)
        repo.sendText("inside the echo window")
        Thread.sleep(700)
        repo.sendClipFromAndroidClipboard()
        repo.sendText("after the echo window")
        repo.sendText("after the echo window")
        repo.sendText("last")
        assertEquals(setOf("after the echo window", "last").map { """{"kind":"text","text":"$it"}""" }.toSet(), setOf(mac.next("text"), mac.next("text")))
    }

    /** A Mac that reads the phone's hello, then writes the given bytes and keeps the line open. */
    private fun fakeMac(vararg replies: ByteArray): Int {
        val server = ServerSocket(0, 1, loopback)
        thread(isDaemon = true) {
            server.accept().use { socket ->
                val input = DataInputStream(socket.getInputStream())
                input.readFully(ByteArray(input.readInt()))
                replies.forEach { socket.getOutputStream().write(it) }
                input.read()
            }
        }
        return server.localPort
    }

    private fun frame(body: ByteArray) = ByteBuffer.allocate(4 + body.size).putInt(body.size).put(body).array()

    @Test
    fun pairSuccessWithoutASecretFailsAndKeepsTheConnection() {
        client.connect(loopback, fakeMac(frame("""{"kind":"pairSuccess"}""".toByteArray())))
        assertEquals("malformed response", pairFailures.poll(5, TimeUnit.SECONDS))
        assertEquals(State.AWAITING_HELLO_RESPONSE, state.value)
        assertNull(SyncStorage(app).sharedSecret)
    }

    @Test
    fun shortOrTamperedFramesAreDroppedAndABogusLengthDisconnects() {
        val secret = ByteArray(32) { 7 }
        SyncStorage(app).sharedSecret = secret
        val nonce = ByteArray(12) { 1 }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, nonce))
            nonce + doFinal("""{"kind":"text","text":"still here"}""".toByteArray())
        }
        val tampered = sealed.copyOf().also { it[20] = (it[20] + 1).toByte() }
        client.connect(loopback, fakeMac(
            frame("""{"kind":"authReady"}""".toByteArray()), frame(ByteArray(27)), frame(tampered), frame(sealed),
            ByteBuffer.allocate(4).putInt(-1).array(),
        ))
        assertEquals("still here", incoming.poll(5, TimeUnit.SECONDS))
        state.await(State.DISCONNECTED)
        assertNull(incoming.poll())
    }
}

package com.alnevex.sync.net

import android.util.Log
import com.alnevex.sync.data.SyncStorage
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Android-side state machine driving the JSON+AES-GCM wire protocol against
 * the Mac server.
 *
 * Wire shape: 4-byte big-endian length prefix, then the frame body.
 * Handshake frames are plaintext JSON; once paired/recognized, every frame
 * is a 12-byte nonce followed by an AES-GCM encrypted clip payload.
 *
 * Lifecycle:
 *
 *   1. `connect(host, port)` → TCP up → send `hello` → server
 *      replies with `authReady` (we're known), `pairRequired`
 *      (we need to enter the Mac-displayed code), or
 *      `pairSuccess`.
 *   2a. If `pairRequired`: surface `state = AWAITING_PAIRING_CODE` to the UI.
 *       User types code → `submitPairingCode(code)` → server
 *       replies with `pairSuccess(secret)` or `pairFailed`.
 *   2b. If `authReady`: handshake done; switch to encrypted-clip mode.
 *   3. Encrypted-clip mode: send via `sendText(...)` / `sendImage(...)`.
 *      Incoming clip frames come in via `Listener.onIncomingText` /
 *      `Listener.onIncomingImage`. On disconnect, drop back to DISCONNECTED.
 *
 * Threading: every blocking I/O runs on `Dispatchers.IO`. Public methods
 * are non-blocking — they kick off async work and return immediately.
 * Listener callbacks fire on whatever IO thread the read loop happens
 * to be on; callers should re-dispatch to Main if they touch UI state.
 */
class ProtocolClient(
    private val storage: SyncStorage,
    private val listener: Listener,
) {
    interface Listener {
        fun onState(state: State)
        fun onIncomingText(text: String)
        fun onIncomingImage(base64: String)
        fun onPairFailed(reason: String?)
        fun onError(throwable: Throwable)
    }

    enum class State {
        DISCONNECTED,
        CONNECTING,
        AWAITING_HELLO_RESPONSE,
        AWAITING_PAIRING_CODE,
        AWAITING_PAIR_SUCCESS,
        AUTHENTICATED,
    }

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    // A failed send goes to the listener; it neither crashes the app nor cancels the scope.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, t -> listener.onError(t) },
    )
    private val sendMutex = Mutex()

    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null
    private var readerJob: Job? = null
    private var heartbeatJob: Job? = null
    @Volatile private var currentState: State = State.DISCONNECTED

    /** Open a TCP connection and start the handshake. Non-blocking. */
    fun connect(host: InetAddress, port: Int) {
        scope.launch {
            transitionTo(State.CONNECTING)
            try {
                val s = Socket().apply {
                    keepAlive = true
                    tcpNoDelay = true
                    // Reads that see no bytes for 25 s throw, which ends readLoop unless the user is
                    // typing the pairing code; while authenticated the 10 s heartbeat keeps this
                    // from firing on a live link.
                    soTimeout = READ_TIMEOUT_MS
                    // The connect timeout reuses the heartbeat interval, giving 10,000 ms to
                    // establish TCP.
                    connect(InetSocketAddress(host, port), HEARTBEAT_INTERVAL_MS.toInt())
                }
                socket = s
                input = DataInputStream(s.getInputStream())
                output = DataOutputStream(s.getOutputStream())
                Log.i(TAG, "connected to $host:$port")

                sendHello()
                transitionTo(State.AWAITING_HELLO_RESPONSE)

                // The reader starts only after hello is written and the state moved, so a reply
                // cannot be handled while still in CONNECTING.
                readerJob = scope.launch { readLoop() }
                startHeartbeat()
            } catch (t: Throwable) {
                Log.w(TAG, "connect failed: $t")
                listener.onError(t)
                closeQuietly()
                transitionTo(State.DISCONNECTED)
            }
        }
    }

    /**
     * Periodic encrypted "ping" clip while authenticated. A half-open TCP
     * connection may not surface any error on its own, which would leave
     * `currentState` claiming AUTHENTICATED. Sending a small ping each
     * `HEARTBEAT_INTERVAL_MS` forces a write that either succeeds (peer
     * alive) or throws (peer dead → we transition to DISCONNECTED).
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (true) {
                delay(HEARTBEAT_INTERVAL_MS)
                // Heartbeats are skipped during handshake, since sendClip would drop them and
                // encrypted frames would confuse the plaintext phase.
                if (currentState != State.AUTHENTICATED) continue
                try {
                    sendClip(SyncClipPayload(kind = SyncClipPayload.Kind.PING))
                } catch (t: Throwable) {
                    // sendClip already logs / refuses; an exception here means
                    // the connection died. Tear down.
                    Log.w(TAG, "heartbeat failed — connection looks dead: $t")
                    closeQuietly()
                    transitionTo(State.DISCONNECTED)
                    return@launch
                }
            }
        }
    }

    fun submitPairingCode(code: String) {
        // Throws IllegalStateException on the caller's thread when not awaiting a code; the send
        // itself is async.
        check(currentState == State.AWAITING_PAIRING_CODE) {
            "submitPairingCode called in state=$currentState"
        }
        // The state moves before the request is written, so a quick pairSuccess cannot be
        // overwritten by it.
        transitionTo(State.AWAITING_PAIR_SUCCESS)
        scope.launch {
            sendHandshake(
                WireMessage(
                    kind = WireMessage.Kind.PAIR_REQUEST,
                    code = code,
                ),
            )
        }
    }

    fun sendText(text: String) {
        scope.launch { sendClip(SyncClipPayload(kind = SyncClipPayload.Kind.TEXT, text = text)) }
    }

    fun sendImage(base64: String) {
        scope.launch {
            sendClip(SyncClipPayload(kind = SyncClipPayload.Kind.IMAGE, imageBase64 = base64))
        }
    }

    fun close() {
        scope.launch {
            closeQuietly()
            transitionTo(State.DISCONNECTED)
            // Cancelling the scope makes this client single-use; later connect calls launch
            // nothing.
            scope.cancel()
        }
    }

    // MARK: - Internal framing / reads

    private fun transitionTo(state: State) {
        currentState = state
        listener.onState(state)
    }

    private suspend fun sendHello() {
        sendHandshake(
            WireMessage(
                kind = WireMessage.Kind.HELLO,
                deviceID = storage.ownDeviceID,
                deviceName = storage.ownDeviceName,
            ),
        )
    }

    private suspend fun sendHandshake(message: WireMessage) {
        val payload = json.encodeToString(message).toByteArray(Charsets.UTF_8)
        writeFrame(payload)
    }

    private suspend fun sendClip(payload: SyncClipPayload) {
        // Clips before authentication are silently dropped rather than queued.
        if (currentState != State.AUTHENTICATED) {
            Log.w(TAG, "sendClip dropped — not authenticated (state=$currentState)")
            return
        }
        // Without a stored secret nothing can be encrypted, so the clip is dropped with a log
        // only.
        val secret = storage.sharedSecret ?: run {
            Log.w(TAG, "sendClip dropped — no secret")
            return
        }
        val plaintext = json.encodeToString(payload).toByteArray(Charsets.UTF_8)
        // A fresh random nonce per frame; reusing one with the same secret would break AES-GCM, so
        // it is never cached.
        val nonce = ByteArray(NONCE_LEN).also { SecureRandom().nextBytes(it) }
        val ciphertext = aesGcmEncrypt(plaintext, secret, nonce)
        // Wire body is nonce followed by ciphertext, matching the split in handleEncryptedFrame.
        writeFrame(nonce + ciphertext)
    }

    private suspend fun writeFrame(payload: ByteArray) {
        // Serialize frame writes so two concurrent senders can't interleave
        // their length prefixes and bodies.
        sendMutex.withLock {
            // Blocking stream writes stay on IO even when the caller is on another dispatcher.
            withContext(Dispatchers.IO) {
                // Output is read under the mutex, so a concurrent closeQuietly yields a clean
                // IOException instead of a write to a closed stream.
                val out = output ?: throw IOException("not connected")
                out.writeInt(payload.size)
                out.write(payload)
                out.flush()
            }
        }
    }

    private suspend fun readLoop() {
        try {
            val inStream = input ?: return
            while (true) {
                val length = try {
                    withContext(Dispatchers.IO) { inStream.readInt() }
                } catch (e: SocketTimeoutException) {
                    // The Mac sends nothing while the user reads and types its code.
                    if (currentState == State.AWAITING_PAIRING_CODE) continue else throw e
                }
                // Any length outside 1..50,000,000 ends the loop before allocating, so a corrupt
                // or hostile prefix cannot request a huge buffer; the finally block then
                // disconnects.
                if (length <= 0 || length > 50_000_000) {
                    Log.w(TAG, "bogus frame length $length — closing")
                    break
                }
                val frame = ByteArray(length)
                withContext(Dispatchers.IO) { inStream.readFully(frame) }
                handleFrame(frame)
            }
        } catch (t: IOException) {
            // IOException, including a read timeout or socket closed by closeQuietly, is a normal
            // shutdown and is not reported to the listener.
            Log.i(TAG, "read loop closed: ${t.message}")
        } catch (t: Throwable) {
            Log.w(TAG, "read loop error: $t")
            listener.onError(t)
        } finally {
            // Every loop exit, including a bogus length, funnels through here so state always ends
            // at DISCONNECTED.
            closeQuietly()
            transitionTo(State.DISCONNECTED)
        }
    }

    private fun handleFrame(frame: ByteArray) {
        // While authenticated, every frame is encrypted; while in handshake,
        // every frame is plaintext JSON.
        if (currentState == State.AUTHENTICATED) {
            handleEncryptedFrame(frame)
        } else {
            handleHandshakeFrame(frame)
        }
    }

    private fun handleHandshakeFrame(frame: ByteArray) {
        val message = try {
            json.decodeFromString<WireMessage>(frame.toString(Charsets.UTF_8))
        } catch (t: Throwable) {
            Log.w(TAG, "malformed handshake JSON: $t")
            return
        }
        when (message.kind) {
            WireMessage.Kind.AUTH_READY -> {
                Log.i(TAG, "server recognized us — switching to encrypted")
                // Store the Mac identity reported by the server.
                message.serverDeviceID?.let { storage.pairedMacID = it }
                message.serverDeviceName?.let { storage.pairedMacName = it }
                transitionTo(State.AUTHENTICATED)
            }
            WireMessage.Kind.PAIR_REQUIRED -> {
                Log.i(TAG, "server demands pairing — awaiting user code")
                transitionTo(State.AWAITING_PAIRING_CODE)
            }
            WireMessage.Kind.PAIR_SUCCESS -> {
                // A pairSuccess lacking the secret reports failure but keeps the connection and
                // state as they are.
                val secretHex = message.secret ?: run {
                    Log.w(TAG, "pairSuccess without secret")
                    listener.onPairFailed("malformed response")
                    return
                }
                // The secret is stored before switching state so the first encrypted frame can
                // already use it.
                storage.sharedSecret = hexToBytes(secretHex)
                message.serverDeviceID?.let { storage.pairedMacID = it }
                message.serverDeviceName?.let { storage.pairedMacName = it }
                Log.i(TAG, "paired with Mac '${message.serverDeviceName}' — switching to encrypted")
                transitionTo(State.AUTHENTICATED)
            }
            WireMessage.Kind.PAIR_FAILED -> {
                Log.w(TAG, "pairing failed: ${message.reason}")
                listener.onPairFailed(message.reason)
                // A failed pairing closes the connection; retrying requires a new connect.
                closeQuietly()
                transitionTo(State.DISCONNECTED)
            }
            else -> {
                // Unknown or out-of-order handshake kinds are ignored without disconnecting.
                Log.w(TAG, "unexpected handshake message: ${message.kind}")
            }
        }
    }

    private fun handleEncryptedFrame(frame: ByteArray) {
        // A frame needs the 12-byte nonce plus at least a 16-byte GCM tag; anything shorter, e.g.
        // 27 bytes, cannot decrypt and is dropped without closing.
        if (frame.size < NONCE_LEN + 16) {
            Log.w(TAG, "short encrypted frame (${frame.size} bytes)")
            return
        }
        // With no secret the frame is dropped quietly, as no key exists to check it.
        val secret = storage.sharedSecret ?: return
        val nonce = frame.copyOfRange(0, NONCE_LEN)
        val ciphertext = frame.copyOfRange(NONCE_LEN, frame.size)
        val plaintext = try {
            aesGcmDecrypt(ciphertext, secret, nonce)
        } catch (t: Throwable) {
            Log.w(TAG, "decrypt failed: $t")
            return
        }
        val payload = try {
            json.decodeFromString<SyncClipPayload>(plaintext.toString(Charsets.UTF_8))
        } catch (t: Throwable) {
            Log.w(TAG, "malformed clip payload: $t")
            return
        }
        when (payload.kind) {
            // Empty text or image strings are treated like absent ones and never reach the
            // listener.
            SyncClipPayload.Kind.TEXT -> payload.text?.takeIf { it.isNotEmpty() }?.let {
                listener.onIncomingText(it)
            }
            SyncClipPayload.Kind.IMAGE -> payload.imageBase64?.takeIf { it.isNotEmpty() }?.let {
                listener.onIncomingImage(it)
            }
            // PING is purely a liveness probe; nothing to do.
            SyncClipPayload.Kind.PING -> Unit
        }
    }

    private fun closeQuietly() {
        // Closing the socket unblocks a reader parked in readInt, which then exits via
        // IOException.
        try { socket?.close() } catch (_: Throwable) { /* ignore */ }
        socket = null
        input = null
        output = null
        readerJob?.cancel()
        readerJob = null
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    companion object {
        private const val TAG = "Alnevex/ProtocolClient"
        private const val NONCE_LEN = 12
        /**
         * Max time a blocking socket read may park the reader thread
         * without any bytes arriving. On a silent half-open socket the
         * read then raises SocketTimeoutException, the read loop closes
         * the socket and the state flips back to DISCONNECTED (except while
         * awaiting the pairing code, when the loop reads on).
         */
        private const val READ_TIMEOUT_MS = 25_000
        /**
         * Heartbeat cadence: frequent enough that a half-open socket
         * surfaces as a write error quickly, rare enough to be a
         * trivial overhead.
         */
        private const val HEARTBEAT_INTERVAL_MS = 10_000L
    }
}

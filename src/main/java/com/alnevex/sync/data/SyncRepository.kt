/*
 * Links a ProtocolClient connection to a Mac with the Android clipboard. Outgoing text is parked
 * in pendingOutgoingText and flushed only while the state is AUTHENTICATED, either at once or when
 * the client reports that state. Incoming text is written to the clipboard and published on
 * incomingText, while state and pairing outcomes go out as flows. lastSentText and
 * lastInternalClipboardWriteAt are shared by both directions to stop clips bouncing back.
 */
package com.alnevex.sync.data

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import com.alnevex.sync.net.DiscoveredMac
import com.alnevex.sync.net.NsdHelper
import com.alnevex.sync.net.ProtocolClient
import java.net.InetAddress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class SyncRepository(private val context: Context) {
    private var client: ProtocolClient? = null

    val storage = SyncStorage(context)
    private val nsdHelper = NsdHelper(context)
    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private val _state = MutableStateFlow(ProtocolClient.State.DISCONNECTED)
    val state: StateFlow<ProtocolClient.State> = _state.asStateFlow()

    private val _incomingText = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val incomingText: SharedFlow<String> = _incomingText.asSharedFlow()

    // Echo suppression: sends shortly after our own setPrimaryClip are
    // ignored, and a clip equal to the last one sent or received is not
    // sent again.
    @Volatile
    private var lastSentText: String? = null
    /**
     * Readable by callers, but only onIncomingText sets it.
     */
    @Volatile
    var lastInternalClipboardWriteAt: Long = 0
        private set

    // Text waiting to be sent once the connection is authenticated.
    @Volatile
    private var pendingOutgoingText: String? = null

    fun discover(): Flow<DiscoveredMac> = nsdHelper.discover()

    fun connect(host: InetAddress, port: Int) {
        // Only one client lives at a time: the old one is closed first, and the new one connects
        // only after its listener is attached.
        client?.close()
        client = ProtocolClient(storage, object : ProtocolClient.Listener {
            override fun onState(state: ProtocolClient.State) {
                _state.value = state
                if (state == ProtocolClient.State.AUTHENTICATED) {
                    _pairResult.tryEmit(PairResult.Success)
                    // Text queued while not authenticated goes out as soon as authentication
                    // completes.
                    flushPendingOutgoing()
                }
            }
            override fun onIncomingText(text: String) {
                Log.i(TAG, "incoming text (${text.length} chars) — writing to Android clipboard")
                // Recording received text as lastSentText stops the same text being sent back to
                // the Mac later.
                lastSentText = text
                lastInternalClipboardWriteAt = System.currentTimeMillis()
                clipboard.setPrimaryClip(ClipData.newPlainText("Alnevex", text))
                _incomingText.tryEmit(text)
            }
            override fun onIncomingImage(base64: String) {
                Log.i(TAG, "incoming image (${base64.length} b64 bytes) — TODO render")
            }
            override fun onPairFailed(reason: String?) { _pairResult.tryEmit(PairResult.Failed(reason)) }
            override fun onError(t: Throwable) { Log.w(TAG, "error: $t") }
        }).also { it.connect(host, port) }
    }

    fun submitPairingCode(code: String) { client?.submitPairingCode(code) }

    fun sendText(text: String) {
        if (text.isEmpty()) return
        // Example: a clipboard write at t=1000 blocks sends until t=1600; at t=1599 the text is
        // dropped, not queued.
        if (System.currentTimeMillis() - lastInternalClipboardWriteAt < ECHO_SUPPRESS_WINDOW_MS) {
            Log.d(TAG, "ignoring send — within echo-suppress window")
            return
        }
        // Only the newest text is held; a second call before authentication replaces the first.
        pendingOutgoingText = text
        flushPendingOutgoing()
    }

    fun sendClipFromAndroidClipboard() {
        if (System.currentTimeMillis() - lastInternalClipboardWriteAt < ECHO_SUPPRESS_WINDOW_MS) {
            Log.d(TAG, "ignoring clipboard read — within echo-suppress window")
            return
        }
        val clip = clipboard.primaryClip ?: return
        if (clip.itemCount == 0) return
        // Only the first clip item is used; coerceToText turns non-text items into text where it
        // can.
        val text = clip.getItemAt(0).coerceToText(context)?.toString() ?: return
        if (text.isEmpty()) return
        pendingOutgoingText = text
        flushPendingOutgoing()
    }

    private fun flushPendingOutgoing() {
        val text = pendingOutgoingText
        if (text == null || _state.value != ProtocolClient.State.AUTHENTICATED) return
        // A duplicate of the last sent or received text is discarded without sending.
        if (text == lastSentText) {
            pendingOutgoingText = null
            return
        }
        Log.i(TAG, "flushing clip to Mac (${text.length} chars)")
        client?.sendText(text)
        lastSentText = text
        pendingOutgoingText = null
    }

    fun unpair() {
        client?.close(); client = null
        // Unlike disconnect, this also clears the stored pairing and the echo and pending state.
        storage.unpair()
        lastSentText = null
        pendingOutgoingText = null
        _state.value = ProtocolClient.State.DISCONNECTED
    }

    fun disconnect() {
        client?.close(); client = null
        _state.value = ProtocolClient.State.DISCONNECTED
    }

    sealed class PairResult {
        data object Success : PairResult()
        data class Failed(val reason: String?) : PairResult()
    }

    companion object {
        private const val TAG = "Alnevex/Repository"
        private const val ECHO_SUPPRESS_WINDOW_MS = 600L
    }

    /**
     * tryEmit never suspends here; with no replay, a result emitted while nothing collects is
     * lost.
     */
    private val _pairResult = MutableSharedFlow<PairResult>(extraBufferCapacity = 1)
    val pairResult = _pairResult.asSharedFlow()
}

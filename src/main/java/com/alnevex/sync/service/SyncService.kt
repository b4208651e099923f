/*
 * Runs a foreground service that holds a partial wake lock, posts an ongoing notification with a
 * Send action, and reconnects to the paired Mac whenever the shared repo reports DISCONNECTED.
 * onCreate creates the notification channel before posting the foreground notification, then takes
 * the wake lock, schedules the KeepAliveReceiver alarm and starts a coroutine that watches
 * repo.state. On a disconnect the loop waits 2 s, rediscovers with a 15 s cap and connects to the
 * first result, repeating while the state stays DISCONNECTED. onDestroy cancels the loop and
 * scope, releases the wake lock and disconnects the repo.
 */
package com.alnevex.sync.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import com.alnevex.sync.MainActivity
import com.alnevex.sync.R
import com.alnevex.sync.repo
import com.alnevex.sync.net.ProtocolClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

/**
 * Foreground service that keeps the connection to the paired Mac alive when the
 * user has backgrounded the app.
 *
 * Responsibilities:
 *  - Posts an ongoing "Alnevex" notification (foreground service requirement)
 *    with a Send action.
 *  - Holds a partial wake lock.
 *  - Reconnects to the paired Mac if the connection drops.
 */
class SyncService : Service() {

    /**
     * Lives as long as the service; cancelling it in onDestroy also stops reconnectJob, which is
     * launched in it, and Dispatchers.Default keeps discovery and connect off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Null until onCreate starts the state-watching coroutine.
     */
    private var reconnectJob: Job? = null
    /**
     * Held from onCreate until releaseWakeLock sets it back to null.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * The channel must exist before startInForeground posts to CHANNEL_ID, so ensureChannel runs
     * first.
     */
    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        startInForeground()
        acquireWakeLock()
        KeepAliveReceiver.schedule(this)
        Log.i(TAG, "service started, wake lock held, watchdog alarm scheduled")

        // Reconnect monitor — watches state and reconnects on disconnect.
        startReconnectLoop()
    }

    /**
     * Each start request rebuilds and reposts the notification under the same NOTIF_ID, so its
     * text reflects the current paired name.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Permissive: if system kills us, we come back via START_STICKY.
        startInForeground()
        return START_STICKY
    }

    override fun onDestroy() {
        Log.i(TAG, "service stopping")
        reconnectJob?.cancel()
        scope.cancel()
        releaseWakeLock()
        repo.disconnect()
        super.onDestroy()
    }

    // Battery

    @Suppress("WakelockTimeout")
    private fun acquireWakeLock() {
        // The early return keeps a repeated call from replacing a lock that is still held, which
        // would leave the old one with no reference to release it.
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Alnevex:SyncService")
        // Not reference counted, so one release() frees it however many times acquire() ran;
        // acquire has no timeout, hence the suppressed lint warning.
        lock.setReferenceCounted(false)
        lock.acquire()
        wakeLock = lock
    }

    private fun releaseWakeLock() {
        // runCatching keeps a failing release from stopping onDestroy before it disconnects the
        // repo.
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
    }

    // Reconnect

    private fun startReconnectLoop() {
        // The first tick runs before collection starts, covering a state that is already
        // DISCONNECTED when the service starts.
        reconnectJob = scope.launch {
            // Initial tick.
            tickReconnectIfNeeded()

            // Keep looping on state changes — when disconnected, wait 2 s then
            // re-trigger discovery + connect.
            repo.state.collectLatest { s ->
                if (s != ProtocolClient.State.DISCONNECTED) return@collectLatest
                // collectLatest cancels this wait if the state changes again, so a drop that
                // recovers within 2 s never triggers rediscovery; while it stays DISCONNECTED the
                // attempt repeats.
                while (true) {
                    delay(2_000)
                    tickReconnectIfNeeded()
                }
            }
        }
    }

    private suspend fun tickReconnectIfNeeded() {
        // When unpaired this returns at once, so the loop keeps waking every 2 s without ever
        // calling discovery.
        if (!repo.storage.isPaired) return
        // Rechecked because the state may have changed during the 2 s delay.
        if (repo.state.value != ProtocolClient.State.DISCONNECTED) return

        Log.i(TAG, "reconnect loop — rediscovering Mac")
        // On timeout the reconnect loop tries again 2 s later.
        val found = withTimeoutOrNull(15_000) {
            // first() takes the first discovered host and ends the collection; if nothing arrives
            // within 15 s, found is null.
            repo.discover().first()
        }
        if (found == null) {
            Log.w(TAG, "reconnect loop — no Mac found within 15s, will retry")
            return
        }
        Log.i(TAG, "reconnect loop — connecting to ${found.host}:${found.port}")
        // If connect moves repo.state off DISCONNECTED, collectLatest cancels the retry loop
        // above.
        repo.connect(found.host, found.port)
    }

    // Notification

    private fun ensureChannel() {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val existing = mgr.getNotificationChannel(CHANNEL_ID)
        // A channel already at default importance is left as is; otherwise the channel is created
        // with the settings below.
        if (existing?.importance == NotificationManager.IMPORTANCE_DEFAULT) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.sync_notification_channel),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.sync_notification_channel_desc)
            setShowBadge(false)
            // A null sound and no vibration keep the reposted notification silent.
            setSound(null, null)
            enableVibration(false)
        }
        mgr.createNotificationChannel(channel)
    }

    private fun startInForeground() {
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Send action — opens ClipReadActivity.
        val sendIntent = Intent(this, ClipReadActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 1 keeps this PendingIntent separate from the one for opening the app, which
        // uses 0.
        val sendPending = PendingIntent.getActivity(
            this, 1, sendIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val sendAction = Notification.Action.Builder(
            Icon.createWithResource(this, android.R.drawable.ic_menu_share),
            getString(R.string.notification_action_send),
            sendPending
        ).build()

        // Falls back to the unpaired status text when no paired name is stored.
        val mac = repo.storage.pairedMacName ?: getString(R.string.unpaired_status)

        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.sync_notification_text, mac))
            .setContentIntent(openApp)
            .addAction(sendAction)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setColorized(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()
        // Added after build so the user cannot dismiss the notification.
        notification.flags = notification.flags or
            Notification.FLAG_ONGOING_EVENT or
            Notification.FLAG_NO_CLEAR

        // API 34 and later take an explicit foreground service type.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIF_ID, notification)
        }
    }

    companion object {
        private const val TAG = "Alnevex/SyncService"

        private const val CHANNEL_ID = "alnevex-sync"
        private const val NOTIF_ID = 1

        /**
         * The service is then expected to call startForeground promptly, which onCreate does
         * through startInForeground.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, SyncService::class.java))
        }
        /**
         * Leads to onDestroy, which tears down the reconnect loop, the wake lock and the
         * connection.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, SyncService::class.java))
        }
    }
}

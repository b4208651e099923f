package com.alnevex.sync

import android.app.AlarmManager
import android.app.Notification
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.alnevex.sync.net.ProtocolClient.State
import com.alnevex.sync.service.ClipReadActivity
import com.alnevex.sync.service.ClipboardAccessibilityService
import com.alnevex.sync.service.KeepAliveReceiver
import com.alnevex.sync.service.SyncService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import stubs.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNsdManager::class])
class BackgroundTest {
    private val app = ApplicationProvider.getApplicationContext<AlnevexApp>()
    private val mac = startMac()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)!!

    @After fun tearDown() { app.repository.disconnect(); mac.close() }

    @Test
    fun syncServiceRunsInTheForegroundUntilDestroyed() {
        pair(mac)
        val service = Robolectric.buildService(SyncService::class.java).create()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("alnevex-sync", notification.channelId)
        assertEquals("Alnevex", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Clipboard sync with ${mac.name}", notification.extras.getString(Notification.EXTRA_TEXT))
        val send = notification.actions.single()
        assertEquals("Send", send.title)
        assertEquals(ClipReadActivity::class.java.name, shadowOf(send.actionIntent).savedIntent.component?.className)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval)

        service.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(State.DISCONNECTED, app.repository.state.value)
    }

    @Test
    fun theWatchdogAlarmStartsTheServiceOnlyWhenPaired() {
        KeepAliveReceiver.schedule(app)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        app.repository.storage.sharedSecret = ByteArray(32)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun afterADropTheServiceFindsTheMacAndConnectsAgain() {
        pair(mac)
        val service = Robolectric.buildService(SyncService::class.java).create()
        app.repository.disconnect()
        app.repository.state.await(State.AUTHENTICATED)
        service.destroy()
    }

    @Test
    fun theServiceKeepsLookingForAMacThatStaysAwayPastTheDiscoveryTimeout() {
        pair(mac)
        app.repository.disconnect()
        val announced = System.setProperty("alnevex.macs", "")
        val service = Robolectric.buildService(SyncService::class.java).create()
        Thread.sleep(24_000)
        System.setProperty("alnevex.macs", announced)
        Thread.sleep(12_000)
        app.repository.state.await(State.AUTHENTICATED)
        service.destroy()
    }

    @Test
    fun theSendActionSendsTheClipboardOrSaysItIsEmpty() {
        pair(mac)
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "copied text"))
        Robolectric.buildActivity(ClipReadActivity::class.java).setup().windowFocusChanged(true)
        assertEquals("""{"kind":"text","text":"copied text"}""", mac.next("text"))
        assertEquals("Clipboard sent to the Mac", ShadowToast.getTextOfLatestToast())

        clipboard.clearPrimaryClip()
        Robolectric.buildActivity(ClipReadActivity::class.java).setup().windowFocusChanged(true)
        assertEquals("The clipboard is empty", ShadowToast.getTextOfLatestToast())
    }

    private fun share(intent: Intent) =
        Robolectric.buildActivity(ShareReceiverActivity::class.java, intent.setAction(Intent.ACTION_SEND).setType("text/plain")).setup()

    @Test
    fun sharedTextReachesThePairedMac() {
        pair(mac)
        share(Intent().putExtra(Intent.EXTRA_TEXT, "shared text"))
        assertEquals("""{"kind":"text","text":"shared text"}""", mac.next("text"))
        assertEquals("Sent to ${mac.name}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aShareWithoutTextSendsNothingAndAShareUnpairedSaysSo() {
        pair(mac)
        share(Intent())
        assertEquals(0, ShadowToast.shownToastCount())
        assertNull(mac.next("text", seconds = 1))
        app.repository.unpair()
        share(Intent().putExtra(Intent.EXTRA_TEXT, "shared text"))
        assertEquals("Not sent: this phone is not paired with a Mac", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendOnCopySendsWhatTheUserCopies() {
        pair(mac)
        val service = Robolectric.buildService(ClipboardAccessibilityService::class.java).create()
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "copied by the user"))
        assertEquals("""{"kind":"text","text":"copied by the user"}""", mac.next("text"))
        service.destroy()
    }
}

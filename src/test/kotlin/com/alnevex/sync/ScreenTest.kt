package com.alnevex.sync

import android.content.ClipboardManager
import android.content.ComponentName
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.alnevex.sync.net.ProtocolClient.State
import com.alnevex.sync.service.ClipboardAccessibilityService
import com.alnevex.sync.service.SyncService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNsdManager::class])
class ScreenTest {
    private val mac = startMac()
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()
    private val app get() = screen.activity.application as AlnevexApp

    @After fun tearDown() { app.repository.disconnect(); mac.close() }

    private fun waitForText(text: String) = screen.waitUntil(15_000) {
        screen.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun pairThroughScreen(code: String) {
        waitForText(mac.name)
        screen.onNodeWithText(mac.name, substring = true).performClick()
        waitForText("Pairing code")
        screen.onNode(hasSetTextAction()).performTextInput(code)
        screen.onNodeWithText("Pair").performClick()
    }

    @Test
    fun listsAMacAnnouncedTwiceOnce() {
        startMac(announcements = 2).use { twice ->
            screen.activityRule.scenario.recreate()
            waitForText(":${twice.port()}")
            assertEquals(1, screen.onAllNodesWithText(":${twice.port()}", substring = true).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun theRightCodePairsAndStartsTheSyncService() {
        pairThroughScreen(mac.code)
        waitForText("Paired with ${mac.name}")
        assertNotNull(app.repository.storage.sharedSecret)
        assertEquals(mac.name, app.repository.storage.pairedMacName)
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun aWrongCodeShowsTheMacsReason() {
        pairThroughScreen("111111")
        waitForText("Wrong pairing code")
        app.repository.state.await(State.DISCONNECTED)
        assertFalse(app.repository.storage.isPaired)
    }

    @Test
    fun aTextFromTheMacLandsOnTheClipboardAndTheScreen() {
        pairThroughScreen(mac.code)
        waitForText("Paired with")
        mac.send("from the Mac")
        waitForText("Last received: from the Mac")
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("from the Mac", clipboard!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun pairedAndDisconnectedTheScreenConnectsAgain() {
        pairThroughScreen(mac.code)
        waitForText("State: AUTHENTICATED")
        app.repository.disconnect()
        screen.waitUntil(15_000) { app.repository.state.value == State.AUTHENTICATED }
    }

    @Test
    fun unpairForgetsTheMacAndStopsTheSyncService() {
        pairThroughScreen(mac.code)
        waitForText("Unpair")
        screen.onNodeWithText("Unpair").performClick()
        waitForText("Macs on this network")
        assertFalse(app.repository.storage.isPaired)
        assertEquals(null, app.repository.storage.pairedMacName)
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun showsWhetherSendOnCopyIsEnabledOnResume() {
        waitForText("Send on copy: off")
        val service = ComponentName(app, ClipboardAccessibilityService::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service)
        screen.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitForText("Send on copy: on")
    }
}

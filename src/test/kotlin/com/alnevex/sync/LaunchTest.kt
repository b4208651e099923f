package com.alnevex.sync

import androidx.test.core.app.ApplicationProvider
import com.alnevex.sync.service.SyncService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun startsTheSyncServiceAtLaunchOnlyWhenPaired() {
        val app = ApplicationProvider.getApplicationContext<AlnevexApp>()
        assertNull(shadowOf(app).nextStartedService)

        app.repository.storage.sharedSecret = ByteArray(32)
        app.onCreate()
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}

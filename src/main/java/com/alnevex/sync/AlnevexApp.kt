/*
 * Builds the single SyncRepository when the process starts and, if a pairing is already stored,
 * starts SyncService right away.
 */
package com.alnevex.sync

import android.app.Application
import com.alnevex.sync.data.SyncRepository
import com.alnevex.sync.service.SyncService

class AlnevexApp : Application() {
    lateinit var repository: SyncRepository
        private set

    override fun onCreate() {
        super.onCreate()
        repository = SyncRepository(this)
        if (repository.storage.isPaired) {
            SyncService.start(this)
        }
    }
}

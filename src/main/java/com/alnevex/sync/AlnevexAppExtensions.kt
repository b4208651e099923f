package com.alnevex.sync

import android.content.Context
import com.alnevex.sync.data.SyncRepository

/**
 * This works from any Context because it goes through applicationContext. It throws
 * ClassCastException if the manifest's Application is not AlnevexApp.
 */
val Context.repo: SyncRepository get() = (applicationContext as AlnevexApp).repository

package com.alnevex.sync.service

import android.accessibilityservice.AccessibilityService
import android.content.ClipboardManager
import android.view.accessibility.AccessibilityEvent
import com.alnevex.sync.repo

/**
 * Send on copy: while the user has this service enabled, each clipboard change is sent to the Mac.
 * The repository's echo window skips the changes that the app's own writes cause.
 */
class ClipboardAccessibilityService : AccessibilityService() {
    private val clipboard by lazy { getSystemService(CLIPBOARD_SERVICE) as ClipboardManager }
    private val listener = ClipboardManager.OnPrimaryClipChangedListener { repo.sendClipFromAndroidClipboard() }

    override fun onCreate() {
        super.onCreate()
        clipboard.addPrimaryClipChangedListener(listener)
    }

    override fun onDestroy() {
        clipboard.removePrimaryClipChangedListener(listener)
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit
}

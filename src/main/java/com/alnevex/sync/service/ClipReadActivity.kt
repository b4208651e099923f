package com.alnevex.sync.service

import android.app.Activity
import android.content.ClipboardManager
import android.widget.Toast
import com.alnevex.sync.R
import com.alnevex.sync.repo

/**
 * Opened by the notification's Send action; no UI of its own. Android lets an app read the
 * clipboard only while it has focus, so the clipboard is read once the window has focus.
 */
class ClipReadActivity : Activity() {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)
        if (text.isNullOrEmpty()) {
            Toast.makeText(this, R.string.send_clip_empty, Toast.LENGTH_SHORT).show()
        } else {
            repo.sendText(text.toString())
            Toast.makeText(this, R.string.send_clip_sent, Toast.LENGTH_SHORT).show()
        }
        finish()
    }
}

package com.alnevex.sync

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

class ShareReceiverActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No setContentView — we have no UI of our own. Just handle the
        // SEND intent and finish.

        // Suppress the transition animation on the way in; the one
        // queued by finish() is suppressed below.
        overridePendingTransition(0, 0)

        // Only a plain-text SEND with a non-empty EXTRA_TEXT is handled. Anything else is logged
        // and the activity finishes.
        val text = intent?.takeIf { it.action == Intent.ACTION_SEND && it.type == "text/plain" }
            ?.getStringExtra(Intent.EXTRA_TEXT)
            ?.takeIf { it.isNotEmpty() }

        if (text != null) {
            Log.i(TAG, "share-sheet send (${text.length} chars)")
            // sendText may drop the text inside the echo window, or hold it until authenticated.
            // So the toast reports pairing state, not delivery.
            repo.sendText(text)

            // Confirm to the user whether the share went to a paired Mac.
            if (repo.storage.isPaired) {
                // Falls back to "Mac" when no paired name is stored.
                toast(getString(R.string.share_sent_toast, repo.storage.pairedMacName ?: "Mac"))
            } else {
                toast(getString(R.string.share_not_paired_toast))
            }
        } else {
            Log.w(TAG, "share intent with no text payload")
        }
        finish()
        // Same suppression for the finish-side animation (the one
        // that plays when this off-screen Activity tears down).
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object { private const val TAG = "Alnevex/ShareReceiver" }
}

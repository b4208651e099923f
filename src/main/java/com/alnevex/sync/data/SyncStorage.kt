package com.alnevex.sync.data

import android.content.Context
import android.os.Build
import java.util.Base64
import java.util.UUID

/**
 * The pairing store, in the app's SharedPreferences: this phone's identity, and the secret and
 * identity of the paired Mac. The secret is kept as Base64 text.
 */
class SyncStorage(context: Context) {
    private val prefs = context.getSharedPreferences("alnevex-sync", Context.MODE_PRIVATE)

    /** A random UUID, made on first use and then kept. */
    val ownDeviceID: String
        get() = prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    val ownDeviceName: String get() = Build.MODEL

    var sharedSecret: ByteArray?
        get() = prefs.getString(KEY_SECRET, null)?.let { Base64.getDecoder().decode(it) }
        set(value) = prefs.edit().putString(KEY_SECRET, value?.let { Base64.getEncoder().encodeToString(it) }).apply()

    var pairedMacID: String?
        get() = prefs.getString(KEY_MAC_ID, null)
        set(value) = prefs.edit().putString(KEY_MAC_ID, value).apply()

    var pairedMacName: String?
        get() = prefs.getString(KEY_MAC_NAME, null)
        set(value) = prefs.edit().putString(KEY_MAC_NAME, value).apply()

    val isPaired: Boolean get() = prefs.contains(KEY_SECRET)

    /** Forgets the secret and the Mac's identity; this phone's own identity stays. */
    fun unpair() {
        prefs.edit().remove(KEY_SECRET).remove(KEY_MAC_ID).remove(KEY_MAC_NAME).apply()
    }

    private companion object {
        const val KEY_DEVICE_ID = "ownDeviceID"
        const val KEY_SECRET = "sharedSecret"
        const val KEY_MAC_ID = "pairedMacID"
        const val KEY_MAC_NAME = "pairedMacName"
    }
}

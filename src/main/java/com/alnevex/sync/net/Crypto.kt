package com.alnevex.sync.net

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** "0aff…" to its bytes; the Mac sends the shared secret in this form. */
fun hexToBytes(hex: String): ByteArray =
    ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

/** AES/GCM/NoPadding keyed by the secret's bytes; the 128-bit tag follows the ciphertext. */
fun aesGcmEncrypt(plaintext: ByteArray, secret: ByteArray, nonce: ByteArray): ByteArray =
    aesGcm(Cipher.ENCRYPT_MODE, secret, nonce).doFinal(plaintext)

/** Throws AEADBadTagException when the ciphertext or its tag was altered. */
fun aesGcmDecrypt(ciphertext: ByteArray, secret: ByteArray, nonce: ByteArray): ByteArray =
    aesGcm(Cipher.DECRYPT_MODE, secret, nonce).doFinal(ciphertext)

private fun aesGcm(mode: Int, secret: ByteArray, nonce: ByteArray): Cipher =
    Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, nonce))
    }

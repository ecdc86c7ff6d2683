package com.evririo.kutils

import java.security.MessageDigest

/**
 * Message digests as lower-case hex strings.
 */
object Hash {
    fun sha1(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The SHA-1 of the string's UTF-8 bytes.
     */
    fun sha1(text: String): String = sha1(text.toByteArray(Charsets.UTF_8))
}

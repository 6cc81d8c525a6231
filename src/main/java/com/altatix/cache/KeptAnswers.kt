package com.altatix.cache

import java.security.MessageDigest

/** Keys for kept answers: content hashes and composite keys. */
object KeptAnswers {
    /** SHA-256 of [text], in hex. */
    fun hashOf(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** One key for [root] and its [parts]; any change to a part gives another key. */
    fun key(root: String, vararg parts: String): String = hashOf((listOf(root) + parts).joinToString("\n"))
}

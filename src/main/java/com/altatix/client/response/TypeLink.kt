package com.altatix.client.response

/**
 * A type reference in file [from] at [line] (its [kind], such as supertype or property, and the
 * [name] written there) that leads to file [to], and to the symbol [toId] declared there.
 */
data class TypeLink(
    val from: String,
    val to: String,
    val toId: String?,
    val kind: String,
    val line: Int,
    val name: String,
)

package com.altatix.client.response

/** A span of lines in a file, with a label. */
data class CodeLocation(
    val file: String,
    val line: Int,
    val endLine: Int,
    val label: String,
)

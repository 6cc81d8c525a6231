package com.altatix.client.response

/** One function of the parsed code: its owner class, its file and the lines it covers. */
data class FlowNode(
    val id: String,
    val kind: String,
    val label: String,
    val owner: String?,
    val file: String,
    val startLine: Int,
    val endLine: Int,
)

package com.altatix.client.response

/** A change a later migration made to a table. */
data class DatabaseChange(
    val migration: Int,
    val file: String,
    val line: Int,
    val text: String,
)

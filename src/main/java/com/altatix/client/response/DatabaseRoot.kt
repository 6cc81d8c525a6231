package com.altatix.client.response

/** One database root: its folder, file, table and migration counts, and the dialects or frameworks of its files. */
data class DatabaseRoot(
    val dir: String,
    val fileCount: Int,
    val tables: Int,
    val migrations: Int,
    val frameworks: List<String>,
    val language: String = "sql",
)

package com.altatix.client.response

/** One applied migration file: its [order] in the replay, its [label] and the tables it touches. */
data class DatabaseMigration(
    val file: String,
    val order: Int,
    val label: String,
    val tables: List<String>,
)

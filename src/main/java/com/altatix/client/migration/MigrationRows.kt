package com.altatix.client.migration

/** A data statement (insert, update, delete, truncate) on a table. */
data class MigrationRows(
    val kind: String,
    val line: Int,
    val columns: List<String>,
    val rows: Int?,
    val where: String?,
    val from: String?,
)

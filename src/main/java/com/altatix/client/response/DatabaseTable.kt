package com.altatix.client.response

/**
 * One table: its id (lowercased name), columns and primary key, where it is declared, the model that
 * declares it, the migration that created it and the later migrations that changed it.
 */
data class DatabaseTable(
    val id: String,
    val name: String,
    val columns: List<DatabaseColumn>,
    val primaryKey: List<String>,
    val file: String,
    val line: Int,
    val endLine: Int = line,
    val column: Int? = null,
    val model: String? = null,
    val migration: Int? = null,
    val changes: List<DatabaseChange> = emptyList(),
)

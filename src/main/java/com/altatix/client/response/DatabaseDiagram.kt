package com.altatix.client.response

/** The database diagram of one root: its files, migrations in order, tables, edges, dialects and notes. */
data class DatabaseDiagram(
    val dir: String,
    val files: List<String>,
    val migrations: List<DatabaseMigration>,
    val tables: List<DatabaseTable>,
    val edges: List<DatabaseEdge>,
    val dialects: List<String>,
    val notes: List<String> = emptyList(),
)

package com.altatix.client.response

/** The Alembic and Django migration histories of one Python root, and what could not be ordered. */
data class PythonMigrations(
    val path: String,
    val histories: List<PythonMigrationHistory>,
    val warnings: List<String>,
)

/** One history (an Alembic versions folder or a Django app) in order, with its heads. */
data class PythonMigrationHistory(
    val tool: String,
    val history: String,
    val dir: String,
    val migrations: List<PythonMigration>,
    val heads: List<String>,
)

/** One migration at its place ([number]) in the order, with the ids it follows and its operations. */
data class PythonMigration(
    val id: String,
    val number: Int,
    val file: String,
    val line: Int,
    val label: String,
    val parents: List<String>,
    val dependsOn: List<String>,
    val merge: Boolean,
    val branchPoint: Boolean,
    val head: Boolean,
    val operations: List<PythonMigrationOperation>,
)

/**
 * One operation of a migration: the call's name, the model or table it changes, a summary, and
 * its [order] among the operations of its file (the end byte of the call).
 */
data class PythonMigrationOperation(
    val type: String,
    val modelName: String?,
    val description: String,
    val order: Int,
)

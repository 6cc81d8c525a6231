package com.altatix.diagram.schema.python.migration

import com.altatix.client.response.PythonMigrationOperation

/**
 * One Alembic revision or Django migration: its [id], the history it belongs to (the Alembic
 * versions folder or the Django app), the ids it follows in that history ([parents]) and in
 * others ([dependsOn]), and its operations.
 */
data class MigrationNode(
    val tool: String,
    val history: String,
    val dir: String,
    val id: String,
    val file: String,
    val line: Int,
    val label: String,
    val parents: List<String>,
    val dependsOn: List<String>,
    val operations: List<PythonMigrationOperation>,
)

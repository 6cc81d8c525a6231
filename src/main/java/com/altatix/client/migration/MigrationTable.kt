package com.altatix.client.migration

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseTable

/**
 * A table a migration touches, with its [status] (created, dropped, renamed, changed, indexed, data, context),
 * the status of each changed column, the columns it dropped, its old name and its index and row operations.
 */
data class MigrationTable(
    val table: DatabaseTable,
    val status: String,
    val columns: Map<String, String?> = emptyMap(),
    val droppedColumns: List<DatabaseColumn> = emptyList(),
    val oldName: String? = null,
    val indexes: List<MigrationIndex> = emptyList(),
    val rows: List<MigrationRows> = emptyList(),
)

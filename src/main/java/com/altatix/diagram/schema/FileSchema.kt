package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseTable

/** What one SQL file declares: its tables and foreign keys, its changes in file order and its index and data statements. */
data class FileSchema(
    val tables: List<DatabaseTable> = emptyList(),
    val foreignKeys: List<ForeignKey> = emptyList(),
    val changes: List<SchemaChange> = emptyList(),
    val effects: List<StatementEffect> = emptyList(),
)

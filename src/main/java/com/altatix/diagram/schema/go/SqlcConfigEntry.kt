package com.altatix.diagram.schema.go

/**
 * One entry of a sqlc config's "sql" list: its engine, schema and query paths, and the Go
 * package name and output folder of its "gen.go" block.
 */
data class SqlcConfigEntry(
    val engine: String,
    val schemaPaths: List<String>,
    val queries: List<String>,
    val packageName: String?,
    val outputPath: String?,
)
